// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class StaticQueryContext {

    private final Configuration config;
    private boolean schemaAware;

    public StaticQueryContext(Configuration config, boolean initial) {
        this.config = config;
    }

    public FunctionLibrary getExtensionFunctionLibrary() {
        return null;
    }

    public Configuration getConfiguration() {
        return config;
    }

    protected void copyFrom(StaticQueryContext c) {
        schemaAware = c.schemaAware;
    }

    public void setSchemaAware(boolean aware) {
        schemaAware = aware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    public void setStreaming(boolean option) {
        if (option) {
            throw new UnsupportedOperationException("Streaming requires the enterprise edition");
        }
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isUpdating() {
        return false;
    }

    public CodeInjector getCodeInjector() {
        return null;
    }

    /**
     * The type is dropped here, whereas Saxon's StaticQueryContext stores it so that it can be
     * read back and checked against the supplied context item.
     */
    public void setRequiredContextItemType(ItemType type) {
    }

    public Executable makeExecutable() {
        Executable executable = new Executable(config);
        executable.setSchemaAware(isSchemaAware());
        return executable;
    }

    public void compileLibrary(String query) throws XPathException {
        throw new XPathException("Separate compilation of library modules requires the enterprise edition");
    }

    public void compileLibrary(Reader source) throws XPathException, IOException {
        throw new XPathException("Separate compilation of library modules requires the enterprise edition");
    }

    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        throw new XPathException("Separate compilation of library modules requires the enterprise edition");
    }

    public QueryLibrary getCompiledLibrary(String namespace) {
        return null;
    }
}
