package com.welromex.ee.optim;

import com.welromex.expr.QueryLibraryImpl;
import com.welromex.expr.StaticQueryContextPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trace.TraceCodeInjector;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContextEE extends StaticQueryContextPE {

    private Map<String, QueryLibrary> compiledLibraries = new HashMap<String, QueryLibrary>();
    private boolean schemaAware;
    private boolean streaming;

    /**
     * Create a QueryContext object
     *
     * @param config The configuration. For a schema-aware query, supply a schema-aware configuration
     */

    public StaticQueryContextEE(Configuration config) {
        // The cast to Boolean assumes the configuration returns a non-null Boolean for this
        // property; anything else fails here.
        super(config);
        schemaAware = (Boolean) config.getConfigurationProperty("http://saxon.sf.net/feature/xquerySchemaAware");
    }

    /**
     * Create a QueryContext object
     *
     * @param config        The configuration. For a schema-aware query, supply a schema-aware configuration
     * @param initialModule true if this is the StaticQueryContext for an initial Module; false if
     *                      it is for a library module.
     */

    public StaticQueryContextEE(Configuration config, boolean initialModule) {
        super(config, initialModule);
        schemaAware = (Boolean) config.getConfigurationProperty("http://saxon.sf.net/feature/xquerySchemaAware");
    }

    @Override
    protected void copyFrom(StaticQueryContext c) {
        super.copyFrom(c);
        // Only another EE context carries these flags; copying from a base context keeps the
        // values this object already has.
        if (c instanceof StaticQueryContextEE) {
            StaticQueryContextEE ee = (StaticQueryContextEE) c;
            schemaAware = ee.schemaAware;
            streaming = ee.streaming;
        }
    }

    @Override
    public void setSchemaAware(boolean aware) {
        // The license check runs only when enabling, so switching schema-awareness off always
        // succeeds.
        if (aware) {
            // throws an exception if the feature is not licensed
            getConfiguration().checkLicensedFeature(4, "schema-awareness", -1);
        }
        schemaAware = aware;
    }

    /**
     * Get the schema-awareness property for this query
     * @return true if the query was set to be schema-aware, either by the configuration
     * or using {@link #setSchemaAware}. Otherwise false.
     */
    @Override
    public boolean isSchemaAware() {
        return schemaAware;
    }

    /**
     * Say whether this query is to be streamed
     *
     * @param option true if this query is to be streamed. A streamed query requires
     *               a document node as its context item.
     */

    @Override
    public void setStreaming(boolean option) {
        // The flag is set before the license check, so if the check throws, streaming is already
        // recorded as on.
        streaming = option;
        if (option) {
            // throws an exception if the feature is not licensed
            getConfiguration().checkLicensedFeature(4, "streaming", -1);
            // A streamed query must be given a document node as context item, so the required type
            // is narrowed here.
            setRequiredContextItemType(NodeKindTest.DOCUMENT);
        }
    }

    /**
     * Ask whether the query is to be evaluated in streaming mode
     * @return true if the query is to be evaluated in streaming mode
     */

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Compile an XQuery library module, given a string containing the text of the library module
     * @param query A string containing the library module definition. The entire content of this string
     * must be a valid library module declaration
     */

    @Override
    public void compileLibrary(String query) throws XPathException {
        Configuration config = getConfiguration();
        Executable executable = makeExecutable();
        FunctionLibraryList libList = new FunctionLibraryList();
        libList.addFunctionLibrary(new ExecutableFunctionLibrary(config));
        executable.setFunctionLibrary(libList);
        // The parsed module is not the main module; its functions are registered through the
        // executable's function library list built above.
        XQueryParser qp = (XQueryParser) config.newExpressionParser("XQ", isUpdating(), 31);
        // A code injector set on this context takes precedence; the trace injector is used only
        // when none is set and the configuration asks for tracing.
        if (getCodeInjector() != null) {
            qp.setCodeInjector(getCodeInjector());
        } else if (config.isCompileWithTracing()) {
            qp.setCodeInjector(new TraceCodeInjector());
        }
        QueryLibrary topModule = new QueryLibraryImpl(this);
        executable.setTopLevelPackage(topModule.getPackageData());
        topModule.setExecutable(executable);
        topModule.setIsMainModule(false);
        qp.parseLibraryModule(query, topModule);
        // Function calls and variables are bound after parsing so that forward references inside
        // the module resolve.
        topModule.bindUnboundFunctionCalls();
        topModule.bindUnboundVariables();
        // Keyed by module namespace, so compiling a second library with the same namespace
        // replaces the first in the lookup map.
        compiledLibraries.put(topModule.getModuleNamespace(), topModule);
        executable.fixupQueryModules(topModule);
        executable.addQueryLibraryModule(topModule);
    }

    /**
     * Compile an XQuery library module, given a Reader supplying the text of the library module
     * @param source A Reader from which the content of the query may be read. The content of the query must
     * be a valid library module definition, it must be read from this Reader to end-of-file.
     */

    @Override
    public void compileLibrary(Reader source) throws XPathException, IOException {
        char[] buffer = new char[4096];
        StringBuffer sb = new StringBuffer(4096);
        int n;
        while (true) {
            n = source.read(buffer);
            // Reads until the reader reports end of stream; the whole text is held in memory
            // before compiling.
            if (n <= 0)
                break;
            sb.append(buffer, 0, n);
        }
        compileLibrary(sb.toString());
    }

    /**
     * Compile an XQuery library module, given an InputStream supplying the text of the library module
     * @param source An InputStream from which the content of the query may be read. The content of the query must
     * be a valid library module definition, it must be read from this InputStream to end-of-file.
     * @param encoding The encoding used for the characters in the query.
     */

    @Override
    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        String query = QueryReader.readInputStream(source, encoding, getConfiguration().getValidCharacterChecker());
        compileLibrary(query);
    }

    /**
     * Get a compiled library module. This is used internally to resolve
     * imports of library modules that have already been compiled.
     * @param namespace the namespace URI of the required library module
     * @return the library module associated with this namespace URI
     */

    @Override
    public QueryLibrary getCompiledLibrary(String namespace) {
        return compiledLibraries.get(namespace);
    }


}
