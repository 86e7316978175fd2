// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityReportGenerator;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;

public class Configuration {

    private static final String FEATURE = "http://saxon.sf.net/feature/";

    public static final int XQUERY = 51;

    protected TypeHierarchy typeHierarchy;
    private final Logger logger = new Logger();
    protected FunctionLibraryList builtInExtensionLibraryList;
    protected StaticQueryContext defaultStaticQueryContext;
    protected OptimizerOptions optimizerOptions = new OptimizerOptions(0);
    protected Optimizer optimizer;
    protected int byteCodeThreshold;
    protected int xsdVersion = 10;
    private final NamePool namePool = new NamePool();
    private final ConversionRules conversionRules = new ConversionRules();
    private final ParseOptions parseOptions = new ParseOptions();
    private final UnfailingErrorListener errorListener = new StandardErrorListener();
    private URIResolver uriResolver;
    private final HashMap<String, Object> properties = new HashMap<String, Object>();
    private final TypeChecker typeChecker = new TypeChecker();
    private final CompilerInfo defaultXsltCompilerInfo = new CompilerInfo();
    private final FunctionLibraryList integratedFunctionLibrary = new FunctionLibraryList();
    private DynamicLoader dynamicLoader = new DynamicLoader();
    private SerializerFactory serializerFactory = new SerializerFactory(this);
    private StaticQueryContextFactory staticQueryContextFactory = new StaticQueryContextFactory();

    public Configuration() {
        properties.put(FEATURE + "allow-external-functions", true);
        properties.put(FEATURE + "xquerySchemaAware", false);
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

    public Function makeSystemFunction(String localName, int arity) throws XPathException {
        SymbolicName.F name = new SymbolicName.F(new StructuredQName("fn", NamespaceConstant.FN, localName), arity);
        return XPath31FunctionSet.getInstance().getFunctionItem(name, new IndependentContext(this));
    }

    /**
     * The tracing flag is ignored in this stub; Saxon passes its trace output to the dynamic
     * loader when the flag is true.
     */
    public Class<?> getClass(String className, boolean tracing, ClassLoader classLoader) throws XPathException {
        return dynamicLoader.getClass(className, classLoader);
    }

    /**
     * The processor is dropped in this stub, while Saxon's Configuration keeps it for
     * getProcessor.
     */
    public void setProcessor(Object processor) {
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        throw new LicenseException("Requested feature (" + name + ") requires a licensed edition", 6);
    }

    public TypeAliasManager makeTypeAliasManager() {
        return new TypeAliasManager();
    }

    /**
     * The same checker is returned whatever backwardsCompatible is; Saxon returns a separate XPath
     * 1.0 compatible checker when it is true.
     */
    public TypeChecker getTypeChecker(boolean backwardsCompatible) {
        return typeChecker;
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        return new StyleNodeFactory(this, compilation);
    }

    /**
     * Every language is refused in this stub, whereas Saxon returns parsers for XPath and XQuery.
     */
    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        throw new XPathException("Unknown expression language " + language);
    }

    /**
     * A fresh list is built on every call and the builtInExtensionLibraryList field stays unset;
     * Saxon builds that list once and keeps it in the field.
     */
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

    protected String requireString(String name, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException(name + " requires a string value, not " + value);
    }

    protected Object instantiateClassName(String name, Object value, Class<?> requiredClass) {
        try {
            Object instance = getInstance(requireString(name, value), null);
            if (!requiredClass.isInstance(instance)) {
                throw new IllegalArgumentException(name + " requires a " + requiredClass.getName());
            }
            return instance;
        } catch (XPathException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires the enterprise edition");
    }

    public UnfailingErrorListener getErrorListener() {
        return errorListener;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public ConversionRules getConversionRules() {
        return conversionRules;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public XPathContext getConversionContext() {
        return new XPathContextMajor(new Controller(this));
    }

    public int getXsdVersion() {
        return xsdVersion;
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setParameterizedURIResolver() {
        needEnterpriseEdition();
    }

    public boolean isValidationWarnings() {
        return getBooleanProperty(FEATURE + "validation-warnings");
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return new PipelineConfiguration(this);
    }

    public StylesheetPackage makeStylesheetPackage() {
        return new StylesheetPackage(this);
    }

    public AccumulatorRegistry makeAccumulatorRegistry() {
        return new AccumulatorRegistry();
    }

    public TemplateRule makeTemplateRule() {
        return new TemplateRule();
    }

    public CompilerInfo makeCompilerInfo() {
        return new CompilerInfo();
    }

    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeAbsent) {
        return new ContextItemStaticInfo(itemType, maybeAbsent);
    }

    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return new ContextItemStaticInfo(AnyItemType.getInstance(), true);
    }

    public Logger getLogger() {
        return logger;
    }

    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    public boolean isGenerateByteCode(int hostLanguage) {
        return getBooleanProperty(FEATURE + "generateByteCode");
    }

    public Optimizer obtainOptimizer() {
        if (optimizer == null) {
            optimizer = new Optimizer(this);
            optimizer.setOptimizerOptions(optimizerOptions);
        }
        return optimizer;
    }

    public XQueryExpression makeXQueryExpression(Expression exp, QueryModule mainModule, boolean streaming)
            throws XPathException {
        return new XQueryExpression(exp, mainModule, streaming);
    }

    public PendingUpdateList newPendingUpdateList() {
        needEnterpriseEdition();
        return null;
    }

    public FilterFactory makeDocumentProjector(PathMap.PathMapRoot map) {
        needEnterpriseEdition();
        return null;
    }

    public FilterFactory makeDocumentProjector(XQueryExpression exp) {
        return null;
    }

    public int getStreamability() {
        return 0;
    }

    public Receiver makeStreamingTransformer(XPathContext context, Mode mode) throws XPathException {
        needEnterpriseEdition();
        return null;
    }

    public Expression makeStreamInstruction(Expression hrefExp, Expression body, ParseOptions options,
                                            PackageData packageData, Location location,
                                            RetainedStaticContext rsc) throws XPathException {
        needEnterpriseEdition();
        return null;
    }

    public void checkStrictStreamability(XSLTemplate template, Expression body) throws XPathException {
    }

    public void processResultDocument(ResultDocument instruction, Expression body, XPathContext context)
            throws XPathException {
        instruction.processInstruction(body, context);
    }

    public SequenceIterator getMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action)
            throws XPathException {
        return new ItemMappingIterator(base, action);
    }

    /**
     * The expression is evaluated at once into an extent, whereas Saxon by default returns a
     * lazily evaluated closure.
     */
    public Sequence makeClosure(Expression expression, int ref, XPathContext context) throws XPathException {
        return SequenceExtent.makeSequenceExtent(expression.iterate(context));
    }

    public Sequence makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        return SequenceExtent.makeSequenceExtent(expression.iterate(context));
    }

    public XPathContextMajor.ThreadManager makeThreadManager() {
        return null;
    }

    public ICompilerService makeCompilerService(int hostLanguage) {
        return null;
    }

    public void createByteCodeReport(String fileName) {
    }

    public InvalidityReportGenerator createValidityReporter() {
        needEnterpriseEdition();
        return null;
    }

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        needEnterpriseEdition();
        return null;
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations,
                                    String expected) throws SchemaException {
        needEnterpriseEdition();
    }

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        needEnterpriseEdition();
        return null;
    }

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        needEnterpriseEdition();
    }

    public void addSchemaForBuiltInNamespace(String namespace) {
    }

    public boolean isSchemaAvailable(String targetNamespace) {
        return false;
    }

    public Set<String> getImportedNamespaces() {
        return Collections.emptySet();
    }

    public void sealNamespace(String namespace) {
    }

    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return Collections.emptyList();
    }

    public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        return Collections.emptyIterator();
    }

    public void importComponents(Source source) throws XPathException {
        needEnterpriseEdition();
    }

    public void exportComponents(Receiver out) throws XPathException {
        needEnterpriseEdition();
    }

    public void clearSchemaCache() {
    }

    public Function getSchemaAsFunctionItem() {
        return null;
    }

    public Function getSchemaComponentAsFunctionItem(String kind, QNameValue name) throws XPathException {
        return null;
    }

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return null;
    }

    public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return null;
    }

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return null;
    }

    public SchemaDeclaration getAttributeDeclaration(StructuredQName qName) {
        return null;
    }

    public SchemaType getSchemaType(StructuredQName name) {
        return name.hasURI("http://www.w3.org/2001/XMLSchema") ? BuiltInType.getSchemaTypeByLocalName(name.getLocalPart()) : null;
    }

    public UnionType makeUserUnionType(List<AtomicType> memberTypes) {
        needEnterpriseEdition();
        return null;
    }

    public boolean isDeclaredNotation(String uri, String local) {
        return false;
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
    }

    public void prepareValidationReporting(XPathContext context, ParseOptions options) throws XPathException {
    }

    public Receiver getAnnotationStripper(Receiver destination) {
        return destination;
    }

    public Receiver getDocumentValidator(Receiver receiver, String systemId, ParseOptions options, Location location) {
        return receiver;
    }

    public SequenceReceiver getElementValidator(SequenceReceiver receiver, ParseOptions options, Location location)
            throws XPathException {
        return receiver;
    }

    public SimpleType validateAttribute(StructuredQName name, CharSequence value, int validation)
            throws ValidationException, MissingComponentException {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    public boolean isLicensedFeature(int feature) {
        return false;
    }

    /**
     * Only a null name or the codepoint collation is accepted here; other names that Saxon
     * recognizes, such as the HTML ASCII case-insensitive collation, fail with FOCH0002 in this
     * stub.
     */
    public StringCollator getCollation(String collationName) throws XPathException {
        if (collationName == null || collationName.equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
            return CodepointCollator.getInstance();
        }
        throw new XPathException("Unknown collation " + collationName, "FOCH0002");
    }

    public SlotManager makeSlotManager() {
        return new SlotManager();
    }

    public int getCountDown() {
        return byteCodeThreshold;
    }

    public boolean isCompileWithTracing() {
        return getBooleanProperty(FEATURE + "compileWithTracing");
    }

    /**
     * This stub checks against the XML 1.0 character ranges whatever the settings; Saxon switches
     * to the XML 1.1 ranges when the configured XML version is 1.1.
     */
    public IntPredicate getValidCharacterChecker() {
        return new IntPredicate() {
            public boolean test(int c) {
                return c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD
                        || c >= 0x10000 && c <= 0x10FFFF;
            }
        };
    }
}
