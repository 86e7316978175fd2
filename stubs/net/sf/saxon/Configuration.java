// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.transform.Source;

import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;

public class Configuration {

    private static final String FEATURE = "http://saxon.sf.net/feature/";
    private static final StringCollator CODEPOINT_COLLATOR =
            (a, b) -> Arrays.compare(a.codePoints().toArray(), b.codePoints().toArray());

    protected TypeHierarchy typeHierarchy;
    protected FunctionLibraryList builtInExtensionLibraryList;
    private final HashMap<String, Object> properties = new HashMap<>();
    private final TypeChecker typeChecker = new TypeChecker();
    private final CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();
    private final FunctionLibraryList integratedFunctionLibrary = new FunctionLibraryList();
    private DynamicLoader dynamicLoader = new DynamicLoader();
    private SerializerFactory serializerFactory = new SerializerFactory(this);
    private StaticQueryContextFactory staticQueryContextFactory = new StaticQueryContextFactory();
    private Object processor;

    public Configuration() {
        properties.put(FEATURE + "allow-external-functions", true);
    }

    public String getEditionCode() {
        return "HE";
    }

    public void setConfigurationProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getConfigurationProperty(String name) {
        return properties.get(name);
    }

    public boolean getBooleanProperty(String name) {
        Object value = properties.get(name);
        return value != null && requireBoolean(name, value);
    }

    protected void internalSetBooleanProperty(String name, Object value) {
        properties.put(name, requireBoolean(name, value));
    }

    protected boolean requireBoolean(String name, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            switch (((String) value).trim().toLowerCase()) {
                case "true": case "yes": case "on": case "1":
                    return true;
                case "false": case "no": case "off": case "0":
                    return false;
            }
        }
        throw new IllegalArgumentException(name + " requires a boolean value, not " + value);
    }

    public boolean isTiming() {
        return getBooleanProperty(FEATURE + "timing");
    }

    public PrintStream getStandardErrorOutput() {
        return System.err;
    }

    public void setDynamicLoader(DynamicLoader loader) {
        dynamicLoader = loader;
    }

    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        return dynamicLoader.getInstance(className, classLoader);
    }

    public void setSerializerFactory(SerializerFactory factory) {
        serializerFactory = factory;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public void setStaticQueryContextFactory(StaticQueryContextFactory factory) {
        staticQueryContextFactory = factory;
    }

    public StaticQueryContext newStaticQueryContext() {
        return staticQueryContextFactory.newStaticQueryContext(this);
    }

    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    public StringCollator getCollation(String collationName) {
        return NamespaceConstant.CODEPOINT_COLLATION_URI.equals(collationName) ? CODEPOINT_COLLATOR : null;
    }

    public Function makeSystemFunction(String localName, int arity) throws XPathException {
        SymbolicName.F name = new SymbolicName.F(new StructuredQName("fn", NamespaceConstant.FN, localName), arity);
        return XPath31FunctionSet.getInstance().getFunctionItem(name, new IndependentContext(this));
    }

    public Class<?> getClass(String className, boolean tracing, ClassLoader classLoader) throws XPathException {
        try {
            return classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new XPathException("Cannot load class " + className);
        }
    }

    public void setProcessor(Object processor) {
        this.processor = processor;
    }

    public Object getProcessor() {
        return processor;
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed edition", 6);
    }

    public TypeAliasManager makeTypeAliasManager() {
        return new TypeAliasManager();
    }

    public TypeChecker getTypeChecker(boolean backwardsCompatible) {
        return typeChecker;
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactory(this, compilation);
    }

    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        throw new XPathException("Unknown expression language " + language);
    }

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        FunctionLibraryList list = new FunctionLibraryList();
        list.addFunctionLibrary(MathFunctionSet.getInstance());
        list.addFunctionLibrary(MapFunctionSet.getInstance());
        list.addFunctionLibrary(ArrayFunctionSet.getInstance());
        list.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());
        return list;
    }

    public FunctionLibrary getIntegratedFunctionLibrary() {
        return integratedFunctionLibrary;
    }

    public CompilerInfo getDefaultXsltCompilerInfo() {
        return defaultXsltCompilerInfo;
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        return source instanceof NodeInfo ? source : null;
    }
}
