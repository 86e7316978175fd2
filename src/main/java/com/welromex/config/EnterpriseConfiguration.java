package com.welromex.config;

import com.welromex.config.ee.StandardSchemaResolver;
import com.welromex.ee.bytecode.ByteCodeMonitor;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.config.ConfigurationReaderEE;
import com.welromex.ee.config.DynamicLoaderEE;
import com.welromex.ee.config.StyleNodeFactoryEE;
import com.welromex.ee.config.TypeHierarchyEE;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.optim.IndexedValue;
import com.welromex.ee.optim.MultithreadedItemMappingIterator;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.optim.XQueryExpressionEE;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelLoader;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XMLNamespaceSchema;
import com.welromex.ee.schema.sdoc.XSINamespaceSchema;
import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.ManualRegexIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Projector;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.StylesheetPackageEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserExtensionEE;
import com.welromex.ee.validate.AssertionTreeBuilder;
import com.welromex.ee.validate.ConstraintChecker;
import com.welromex.ee.validate.ContentValidator;
import com.welromex.ee.validate.EntityValidator;
import com.welromex.ee.validate.IdValidator;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.validate.StartTagBufferEE;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ee.validate.XSIAttributeHandler;
import com.welromex.expr.HofParserExtension;
import com.welromex.expr.MemoFunction;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.trans.ModePE;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

// The Saxon-EE configuration. In addition to the PE features it provides:
//
// * Schema processing and validation, using a super-schema holding all loaded schema components.
//
// * Streaming, XQuery Update, and multithreaded evaluation where licensed.
//
// * The Document Projector.
//
// * Bytecode generation.

public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * Feature bit set filled by setLicensedFeatures. It is 0 until then, so testFeature reports
     * every feature as unavailable before the license has been read.
     */
    private int licensedFeatures = 0;

    /**
     * Maps a namespace ("" for no-namespace) to status 2, 3 or 4. Status 1 is never stored:
     * setNamespaceStatus removes the key instead, so a missing key means no schema.
     */
    private HashMap<String, Integer> namespaceStatus = new HashMap();

    /**
     * Holds {min, max}, with defaults 100 and 250. setOccurrenceLimits replaces the whole array
     * rather than writing into it.
     */
    private int[] occurrenceLimits = {100, 250};

    private SchemaURIResolver schemaURIResolver;
    /**
     * Built eagerly with this configuration. It is the fallback whenever no schemaURIResolver has
     * been set.
     */
    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    // The principal PreparedSchema used for all validation and type checking
    private transient PreparedSchema superSchema = new PreparedSchema(this);

    // Debugging option: specify a directory to write generated bytecode to
    private String debugByteCodeDirectory = "Saxon-bytecode";

    /**
     * Created on demand by obtainByteCodeMonitor. While it is null, createByteCodeReport writes an
     * empty report element.
     */
    private ByteCodeMonitor byteCodeMonitor;

    // the maximum permitted number of open threads for xsl:result-document
    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();


    /**
     * Parsed with Integer.parseInt when set, so a non-numeric value throws NumberFormatException.
     */
    private int thresholdForCompilingTypes = 100;

    private int maxCompiledClasses = 10000;

    /**
     * -1 means undetermined. setStreamability stores only 0 or 1, and getStreamability resolves -1
     * on first use.
     */
    private int streamability = -1;

    /**
     * Create a Configuration
     * <p> The Configuration returned will have all the properties that characterize the EE product. You can
     * construct a custom configuration by modifying the properties of the Configuration object that is returned.</p>
     *
     */

    public EnterpriseConfiguration() {
        setDynamicLoader(new DynamicLoaderEE());
        // Multithreading and bytecode generation are on by default. They are ordinary boolean
        // properties, so setConfigurationProperty can switch them off.
        internalSetBooleanProperty("http://saxon.sf.net/feature/allow-multithreading", true);
        internalSetBooleanProperty("http://saxon.sf.net/feature/generateByteCode", true);
        // Every StaticQueryContext made later through the factory is an EE one. The default
        // context is built directly with the extra flag set.
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            @Override
            public StaticQueryContext newStaticQueryContext(Configuration config) {
                return new StaticQueryContextEE(config);
            }
        });
        defaultStaticQueryContext = new StaticQueryContextEE(this, true);
        // The optimizer options start at the full EE set; obtainOptimizer later intersects with
        // this same set.
        optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;
    }

    /**
     * Get the Saxon edition.
     * @return  a string identifying the Saxon edition.
     */
    @Override
    public String getEditionCode() {
        return "EE";
    }


    /**
     * Set a configuration property. For "generateByteCode", the values "true", "on", "yes" and "1"
     * switch bytecode generation on with a threshold of zero, "false", "off", "no" and "0" switch it off,
     * and any other value is taken as an integer threshold.
     *
     * @param name the name of the feature to be set
     * @param value the value of the feature
     */

    @Override
    public void setConfigurationProperty(String name, Object value) {
        // The checks run in this order. A Boolean keeps the current threshold. The strings
        // "true"/"on"/"yes"/"1" enable generation with threshold 0, and "false"/"off"/"no"/"0"
        // disable it and also reset the threshold to 0. An Integer such as 1 matches none of these
        // strings and reaches the Integer branch, so Integer 1 means threshold 1, not simply "on".
        // Example: "200" enables generation with threshold 200.
        if (name.equals("http://saxon.sf.net/feature/generateByteCode")) {
            if (value instanceof Boolean) {
                internalSetBooleanProperty(name, value);
            } else if (value.equals("true") ||
                    value.equals("on") ||
                    value.equals("yes") ||
                    value.equals("1")) {
                internalSetBooleanProperty(name, Boolean.TRUE);
                byteCodeThreshold = 0;
            } else if (value.equals("false") ||
                    value.equals("off") ||
                    value.equals("no") ||
                    value.equals("0")) {
                byteCodeThreshold = 0;
                internalSetBooleanProperty(name, Boolean.FALSE);
            } else if (value instanceof Integer) {
                internalSetBooleanProperty(name, Boolean.TRUE);
                byteCodeThreshold = (Integer) value;
            } else {
                internalSetBooleanProperty(name, Boolean.TRUE); // any other value is taken as the threshold
                // The property is already set to TRUE before parsing. An unparsable value such as
                // "maybe" therefore throws IllegalArgumentException with generation left switched
                // on.
                try {
                    byteCodeThreshold = Integer.parseInt(value.toString());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Value of " + name + " must be a boolean or an integer");
                }
            }
        } else if (name.equals("http://saxon.sf.net/feature/debugByteCodeDir")) {
            debugByteCodeDirectory = value.toString();
        } else if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            String val = value.toString();
            int comma = val.indexOf(',');
            // comma < 1 rejects both a missing comma (-1) and a leading comma (0).
            if (comma < 1) {
                throw new IllegalArgumentException("Value of http://saxon.sf.net/feature/occurrenceLimitsmust be two integers, comma-separated");
            } else {
                // Integer.parseInt does not trim. "50,300" gives min 50 and max 300, but "50, 300"
                // throws NumberFormatException. setOccurrenceLimits then enforces min >= 1 and min
                // < max.
                int min = Integer.parseInt(val.substring(0, comma));
                int max = Integer.parseInt(val.substring(comma + 1));
                setOccurrenceLimits(min, max);
            }
        } else if (name.equals("http://saxon.sf.net/feature/resultDocumentThreads")){
            // A value of 1 or less means processResultDocument never runs xsl:result-document
            // asynchronously, since it requires a limit greater than 1.
            resultDocumentThreadsLimit = Integer.parseInt(value.toString());
        } else if (name.equals("http://saxon.sf.net/feature/schemaURIResolver")) {
            if (value instanceof SchemaURIResolver) {
                setSchemaURIResolver((SchemaURIResolver)value);
            } else {
                throw new IllegalArgumentException("SCHEMA_URI_RESOLVER value must be an instance of net.sf.saxon.lib.SchemaURIResolver");
            }
        } else if (name.equals("http://saxon.sf.net/feature/schemaURIResolverClass")) {
            setSchemaURIResolver((SchemaURIResolver) instantiateClassName(name, value, SchemaURIResolver.class));
        } else if (name.equals("http://saxon.sf.net/feature/streamability")) {
            int ival;
            String s = requireString(name, value);
            if (s.equals("off")) {
                ival = 0;
            } else if (s.equals("standard")) {
                ival = 1;
            } else if (s.equals("extended")) {
                // "extended" gets its own message but is rejected like any other unrecognized
                // value. Only "off" (0) and "standard" (1) are stored.
                throw new IllegalArgumentException("The value STREAMABILITY = 'extended' is no longer recognized");
            } else {
                throw new IllegalArgumentException("Unrecognized value STREAMABILITY = '" + value +
                        "': must be 'off' or 'standard'");
            }
            // Setting "standard" checks the streaming license (bit 2), so this can throw
            // LicenseException.
            setStreamability(ival);
        } else if (name.equals("http://saxon.sf.net/feature/thresholdForCompilingTypes")) {
            thresholdForCompilingTypes = Integer.parseInt(value.toString());
        } else if (name.equals("http://saxon.sf.net/feature/maxCompiledClasses")) {
            maxCompiledClasses = Integer.parseInt(value.toString());
        } else {
            // Names not handled above go to the superclass, so the names tested here take
            // precedence over any handling there.
            super.setConfigurationProperty(name, value);
        }
    }

    /**
     * Factory method to make a configuration from a configuration file
     *
     * @param source the configuration source
     * @return the configuration built from the file
     * @throws XPathException if configuration file is invalid.
     */

    @Override
    protected Configuration readConfigurationFile(Source source) throws XPathException {
        return new ConfigurationReaderEE().makeConfiguration(source);
    }

    /**
     * Get a configuration property
     *
     * @param name the name of the required property
     */

    @Override
    public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/assertionsCanSeeComments")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/debugByteCode")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/debugByteCodeDir")) {
            return debugByteCodeDirectory;
        } else if (name.equals("http://saxon.sf.net/feature/displayByteCode")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/generateByteCode")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/multipleSchemaImports")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            // Produces the same "min,max" form that the setter accepts, e.g. "100,250" by default.
            return "" + occurrenceLimits[0] + "," + occurrenceLimits[1];
        } else if (name.equals("http://saxon.sf.net/feature/thresholdForCompilingTypes")) {
            return thresholdForCompilingTypes;
        } else if (name.equals("http://saxon.sf.net/feature/maxCompiledClasses")) {
            return maxCompiledClasses;
        } else if (name.equals("http://saxon.sf.net/feature/multipleSchemaImports")) {
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/resultDocumentThreads")){
            return resultDocumentThreadsLimit;
        } else if (name.equals("http://saxon.sf.net/feature/retain-dtd-attribute-types")) {
            // Reading this property checks license bit 1 with no secondary license (-1), so a
            // getter call can throw LicenseException.
            checkLicensedFeature(1,
                    "DTD-based type annotations", -1);
            return getBooleanProperty(name);
        } else if (name.equals("http://saxon.sf.net/feature/schemaURIResolver")) {
            return getSchemaURIResolver();
        } else if (name.equals("http://saxon.sf.net/feature/schemaURIResolverClass")) {
            // If no resolver was set, this reports the class of the standard resolver;
            // getSchemaURIResolver never returns null.
            return getSchemaURIResolver().getClass().getName();
        } else if (name.equals("http://saxon.sf.net/feature/streamability")) {
            switch (getStreamability()) {
                case 0:
                    return "off";
                case 1:
                    return "standard";
                default:
                    return "standard";
            }
        } else {
            return super.getConfigurationProperty(name);
        }
    }

    /**
     * Check whether a particular Configuration feature is licensed
     *
     * @param feature      the licensed feature which is required, as a bit code
     * @param name         the name of the feature being requested, for diagnostics
     * @param localLicenseId       the local license Id
     * @throws LicenseException if the feature is not licensed
     */

    @Override
    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // A non-negative localLicenseId is tried first as a secondary license. The main license is
        // only consulted when there is none (negative id) or it does not grant the feature.
        if (localLicenseId < 0 || !isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
            // When the license is known to be missing, a forced reload is attempted. Any failure
            // becomes a LicenseException: it keeps the original reason if it already was one,
            // otherwise the reason is 5, and the feature name is appended to the message.
            if (isLicenseNotFound()) {
                try {
                    forceLoadLicense();
                } catch (Exception err) {
                    int reason = err instanceof LicenseException ? ((LicenseException)err).getReason() : 5;
                    String msg = err.getMessage() + ". A license is needed to use " + name;

                    throw new LicenseException(msg, reason);
                }
            }
            if (!isLicenseFound()) {
                loadLicense();
            }
            // This runs even when the license loaded successfully; a loaded license can still lack
            // the requested feature bit.
            reportIfMissingLicenseFeature(feature, name);
        }
    }

    /**
     * Determine which licensed feature packs are available. Bit 8 is always set;
     * 1 is added for "SAV", 4 for "SAQ" and 2 for "SAT".
     */
    @Override
    protected void setLicensedFeatures() {
        // Bit 8 is set unconditionally. Example: SAV and SAT set to "yes" with SAQ absent gives
        // 8|1|2 = 11.
        licensedFeatures = 8;
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * Test whether a specific licensed feature is available.
     *
     * @param feature The feature to be tested, as a bit code
     * @return true if the feature is available, false if not.
     */
    @Override
    protected boolean testFeature(int feature) {
        // Any overlap counts. A combined mask such as 6 returns true if either bit 2 or bit 4 is
        // set, and all bits test false until setLicensedFeatures has run.
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Report that the operation requires a valid Saxon-EE license.
     */
    @Override
    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

    /**
     * Construct a factory object to build Nodes in an XSLT 3.0 stylesheet tree.
     *
     * @param compilation the compilation episode
     * @return a StyleNodeFactory appropriate to the configuration.
     */
    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // Without package data, the EE factory is returned with no license test. With package
        // data, the secondary license or main license bit 1 must grant the feature, or the
        // superclass factory is used.
        PackageData pack = compilation.getPackageData();
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 1;
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature) && !isLicensedFeature(feature)) {
                return super.makeStyleNodeFactory(compilation);
            }
        }
        return new StyleNodeFactoryEE(this, compilation);
    }

    /**
     * Make a Stylesheet Package object
     *
     * @return a new Stylesheet Package.
     */
    @Override
    public StylesheetPackage makeStylesheetPackage() {
        // Bit 2 selects the EE package.
        return isLicensedFeature(2) ? new StylesheetPackageEE(this) : new StylesheetPackage(this);
    }

    /**
     * Create an AccumulatorRegistry
     *
     * @return a new AccumulatorRegistry
     */
    @Override
    public AccumulatorRegistry makeAccumulatorRegistry() {
        // The EE registry is always returned regardless of license; makeStreamingTransformer
        // relies on this type.
        return new AccumulatorRegistryEE();
    }

    /**
     * Get the list of functions that come into scope by default in any expression.
     */

    @Override
    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        if (!isLicensedFeature(1)) {
            return super.getBuiltInExtensionLibraryList();
        } else {
            // The list is built on the first licensed call and then reused. Without bit 1, the
            // superclass list is returned instead.
            if (builtInExtensionLibraryList == null) {
                builtInExtensionLibraryList = new FunctionLibraryList();
                builtInExtensionLibraryList.addFunctionLibrary(VendorFunctionSetEE.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());
                builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
            }
            return builtInExtensionLibraryList;
        }
    }

    /**
     * Make a user-defined function
     * @param memoFunction true if a memo function is required
     * @param streamability general information about the function's intended streamability
     * @return the UserFunction object created
     */
    @Override
    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        // Memo takes precedence: a memo function is a MemoFunction even when a streamability
        // category is given.
        if (memoFunction) {
            return new MemoFunction();
        } else if (streamability != FunctionStreamability.UNCLASSIFIED) {
            return new StreamableUserFunction();
        } else {
            return new UserFunction();
        }
    }

    /**
     * Get the type hierarchy cache for this configuration
     *
     * @return the cache of schema type information
     */
    @Override
    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyEE(this);
        }
        return typeHierarchy;
    }

    /**
     * Say that query parameters appearing on the URI are to be recognized
     */

    @Override
    public void setParameterizedURIResolver() {
        // This replaces whatever URIResolver was set before.
        setURIResolver(new PTreeURIResolver());
    }

    /**
     * Register a SchemaURIResolver. This is used to resolve references to schema documents.
     *
     * @param resolver the URIResolver to be used.
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        schemaURIResolver = resolver;
        // The resolver is bound to this configuration. A null argument fails here, so the standard
        // resolver cannot be restored through this method.
        resolver.setConfiguration(this);
    }

    /**
     * Get a ValidityReporter. Class defined in Saxon-EE
     */

    @Override
    public InvalidityReportGeneratorEE createValidityReporter() {
        return new InvalidityReportGeneratorEE(this);
    }

    /**
     * Make a loader for compiled packages
     *
     * @return a new PackageLoaderEE
     */

    @Override
    public PackageLoaderEE makePackageLoader() {
        return new PackageLoaderEE(this);
    }

    /**
     * Create a SchemaCompiler. (Factory method to allow overriding).
     */

    public SchemaCompiler newSchemaCompiler() {
        // Each call creates a fresh compiler carrying the current xsdVersion, so a version change
        // only affects compilers made afterwards.
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set the values of minimum and maximum occurrence limits for xs:maxOccurs and xs:minOccurs.
     * Defaults are 100 and 250.
     *
     * @param minimum the minimum limit; must be at least 1
     * @param maximum the maximum limit; must be greater than the minimum
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Example: (1,2) is accepted, while (0,10) and (5,5) are rejected.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        // A fresh array is stored, so arrays returned earlier by getOccurrenceLimits keep the old
        // values.
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * This returns the stored array itself, so writing into it bypasses the checks in
     * setOccurrenceLimits.
     */
    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURI Resolver used to locate schema documents. If none is explicitly
     * set, use a standard SchemaURIResolver.
     *
     * @return the SchemaURIResolver
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // An explicitly set resolver wins; otherwise the standard resolver is used.
        SchemaURIResolver r = schemaURIResolver;
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // The following methods all deal with the superSchema - the schema components that are
    // available for validation and type checking
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Read schema components from a schema document at a given location
     *
     * @param pipe            the pipelineConfiguration allowing setting of options for parsing and validating the schema document
     * @param baseURI         the base URI against which the schema location is resolved
     * @param schemaLocations the location of the schema document
     * @param expected        the namespace that the referenced schema document is expected to have
     * @return the result delivered by the schema compiler
     */
    @Override
    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocations, String expected)
            throws SchemaException {
        return newSchemaCompiler().readSchema(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read schema components from schema documents at a set of URIs
     *
     * @param pipe             the pipelineConfiguration allowing setting of options for parsing and validating the schema document
     * @param baseURI          the base URI of with respect to which the (resolved) schemaLocation attributes are expressed
     * @param schemaLocations  the locations of the schema documents
     * @param expectedAttribute the namespace that the referenced schema documents are expected to have
     */
    @Override
    public void readMultipleSchemas(PipelineConfiguration pipe,
                                    String baseURI,
                                    Collection<String> schemaLocations,
                                    String expectedAttribute) throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, baseURI, schemaLocations, expectedAttribute);
    }

    /**
     * Read and process an xsi:schemaLocation attribute on an element or document node
     *
     * @param root              The element or document node on which the xsi:schemaLocation attribute appears
     * @param expectedNamespace The namespace expected for the schema components. Currently used only
     *                          when processing a schema-location hint appearing in the source document. If specified,
     *                          a schema document will be rejected if it does not have this target namespace. For a
     *                          no-namespace schema, the value should be the string "##absent".
     * @param errorListener     The error listener for reporting errors
     * @return the validation root, that is, the correctly-namespaced schema type to be used for validating the
     *         instance document. Null if no schema was imported, or in the case of an invalid import, or if validation
     *         based on the xsi:schemaLocation hints is disabled for some reason.
     */
    @Override
    public String readInlineSchema(NodeInfo root,
                                     String expectedNamespace,
                                     ErrorListener errorListener) throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expectedNamespace, errorListener);
    }

    /**
     * Read schema components from a supplied Source
     *
     * @param schemaSource  a Source object identifying a schema, either raw schema documents, or Saxon-compiled schema
     * @param errorListener the error listener to receive details of any errors found
     * @throws net.sf.saxon.type.SchemaException
     *          if schema processing of a schema document fails
     */


    @Override
    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        // With ignoreSAXSourceParser set, the XMLReader supplied in the SAXSource is discarded
        // before the document is read.
        if (schemaSource instanceof SAXSource && getBooleanProperty("http://saxon.sf.net/feature/ignoreSAXSourceParser")) {
            ((SAXSource) schemaSource).setXMLReader(null);
        }
        SchemaCompiler compiler = newSchemaCompiler();
        if (errorListener != null) {
            compiler.setErrorListener(errorListener);
        }
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null errorListener leaves the compiler's own listener, while the pipeline falls back
        // to the configuration's listener.
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        // The pipeline is marked as XML Schema (52), the host language for which document
        // validation sets no host error code.
        pipe.setHostLanguage(52);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        // Precompiled schema documents go through importComponents, which records their namespaces
        // itself. Source documents are validated, and then only the target namespace of this
        // document is marked loaded.
        if (schemadoc.isCompiledSchemaDocument()) {
            // it's already compiled, just import it
            try {
                importComponents(schemadoc.getDocument());
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        } else {
            compiler.validate(schemadoc);
            setNamespaceStatus(schemadoc.getTargetNamespace(), 3);
        }
    }

    /**
     * Add a PreparedSchema to the superSchema. If there is already a schema registered for this namespace,
     * a warning is reported and nothing is done.
     *
     * @param pschema the PreparedSchema to be added
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        checkLicensedFeature(1, "schema processing", pschema.getLocalLicenseId());
        // Adding the super-schema to itself does nothing, but the license check above has already
        // run.
        if (pschema == superSchema) {
            return;
        }
        if (pschema instanceof SingleNamespaceSchema) {
            SingleNamespaceSchema schema = (SingleNamespaceSchema) pschema;
            String targetNamespace = schema.getTargetNamespace();
            int status = getNamespaceStatus(targetNamespace);
            // Only namespaces with status 1 (none) or 2 (surrogate) are accepted. A loaded (3) or
            // sealed (4) namespace produces a warning through the error listener, no exception,
            // and the new components are dropped.
            if (status != 1 && status != 2) {
                String message;
                if (targetNamespace.isEmpty()) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " + targetNamespace + " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(message);
                getErrorListener().warning(err);
                return;

            }
            // The namespace is marked loaded before its components are copied into the
            // super-schema.
            setNamespaceStatus(targetNamespace, 3);
        } else {
            // Schemas covering several namespaces skip the duplicate check, and every one of their
            // namespaces is marked loaded.
            for (String ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        }
        // The super-schema's local license id is overwritten by each added schema. It ends up
        // holding the id of the most recently added one.
        pschema.copyTo(superSchema, newSchemaCompiler());
        superSchema.setLocalLicenseId(pschema.getLocalLicenseId());
    }

    /**
     * Notify that a schema for a particular namespace is available without loading its components
     * into the super-schema.
     *
     * @param namespace the namespace for which a schema is available. Indicate the no-namespace
     *                  with a zero-length string.
     */

    public synchronized void addSurrogateSchema(String namespace) {
        // Status 2 makes isSchemaAvailable return true although no components exist. A later
        // addSchema for the same namespace is still accepted.
        checkLicensedFeature(1, "schema processing", -1);
        setNamespaceStatus(namespace, 2);
    }

    /**
     * Indicate that a schema for a namespace is needed unless it has already been loaded
     *
     * @param namespace the target namespace for which a schema is required
     */

    @Override
    public void addSchemaForBuiltInNamespace(String namespace) {
        // Only namespaces with no schema at all are loaded. Surrogate, loaded and sealed
        // namespaces are left alone.
        if (getNamespaceStatus(namespace) != 1) {
            return;
        }
        if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
            addSchemaForXmlNamespace();
        } else if (namespace.equals("http://www.w3.org/2001/XMLSchema-instance")) {
            addSchemaForXsiNamespace();
        } else if (namespace.equals("http://www.w3.org/2005/xpath-functions")) {
            // The functions namespace is loaded from a bundled resource through addSchemaSource,
            // which marks it loaded on success.
            InputSource is = StandardEntityResolver.fetch("xpath-functions.scm", this);
            try {
                addSchemaSource(new StreamSource(is.getByteStream()), getErrorListener());
            } catch (SchemaException e) {
                throw new IllegalStateException("Failed to load internal copy of JSON schema");
            }
        } else {
            // Only the XML, XSI and functions namespaces are built in; any other namespace is
            // rejected.
            throw new IllegalArgumentException(namespace);
        }
    }

    /**
     * Add information about the XML namespace to the superSchema
     */

    private synchronized void addSchemaForXmlNamespace() {
        // The status is re-checked under the lock, so concurrent callers load the schema only
        // once. Status 3 is set explicitly afterwards, whichever route addSchema took.
        if (getNamespaceStatus("http://www.w3.org/XML/1998/namespace") == 1) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                // A failure to build a built-in schema is treated as impossible, not as a user
                // error.
                throw new AssertionError(err);
            }
            setNamespaceStatus("http://www.w3.org/XML/1998/namespace", 3);
        }
    }

    /**
     * Add information about the XSI namespace to the superSchema
     */

    private synchronized void addSchemaForXsiNamespace() {
        if (getNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance") == 1) {
            try {
                addSchema(XSINamespaceSchema.buildSchema(this));
            } catch (SchemaException err) {
                throw new AssertionError(err);
            }
            setNamespaceStatus("http://www.w3.org/2001/XMLSchema-instance", 3);
        }

    }

    /**
     * Get the status of a given namespace as far as schema import is concerned
     * @param namespace the namespace (or "" for the no-namespace)
     * @return a code representing the status of the namespace: 1 = no schema,
     * 2 = surrogate schema, 3 = schema loaded, 4 = sealed
     */

    public int getNamespaceStatus(String namespace) {
        Integer s = namespaceStatus.get(namespace);
        if (s == null) {
            return 1;
        } else {
            return s.intValue();
        }
    }

    /**
     * Set the status of a namespace
     * @param namespace the namespace (or "" for the no-namespace)
     * @param status the status for this namespace; 1 removes any recorded status
     */
    public void setNamespaceStatus(String namespace, int status) {
        // Status 1 removes the entry, so getImportedNamespaces never lists a namespace that has no
        // schema.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Test whether a schema for a given namespace is available
     *
     * @param targetNamespace The namespace URI (or "" for the non-namespace)
     */

    @Override
    public boolean isSchemaAvailable(String targetNamespace) {
        // Surrogate, loaded and sealed namespaces all count as available.
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a namespace from the set of imported schemas
     *
     * @param namespace the namespace to be removed
     */

    public void removeSchema(String namespace) {
        // Only the status is removed; components already copied into the super-schema remain. A
        // later addSchema for this namespace is accepted again.
        namespaceStatus.remove(namespace);
    }

    /**
     * Return the set of namespaces for which a schema status has been recorded
     *
     * @return the set of namespaces. The no-namespace is represented by a zero-length string.
     */

    @Override
    public Set<String> getImportedNamespaces() {
        // This is the live key set of the current map. After clearSchemaCache replaces the map, a
        // set obtained earlier no longer reflects changes.
        return namespaceStatus.keySet();
    }

    /**
     * Get the super-schema, an artificial schema that encompasses all the imported schemas.
     *
     * @return the PreparedSchema representing this "super-schema". Do not attempt to modify this schema!
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Mark a namespace as sealed. It is then no longer possible to add new declarations to
     * this namespace. The anonymous-type namespace is never sealed.
     *
     * @param namespace the namespace to be sealed. The no-namespace is denoted by a zero-length string.
     */
    @Override
    public void sealNamespace(String namespace) {
        // Sealing sets status 4 even for a namespace that had no schema, which then counts as
        // available and rejects later addSchema calls. The anonymous-type namespace is exempt
        // because makeUserUnionType keeps creating names in it.
        if (!namespace.equals("http://ns.welromex.com/anonymous-type")) {
            setNamespaceStatus(namespace, 4);
        }
    }

    /**
     * Ask whether a namespace has been sealed.
     * @param namespace the namespace URI
     * @return true if the namespace is sealed
     */
    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get the global parameters declared in the super-schema
     *
     * @return the collection of parameters
     */

    @Override
    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return getSuperSchema().getGlobalParams();
    }

    /**
     * Get the types that directly extend a given type.
     * @param type a type in the schema
     * @return iteration of the types that are immediate extensions of this type.
     */

    @Override
    public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        // User-defined types keep their own list of extensions. Built-in types are looked up in
        // the super-schema by fingerprint.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType)type).getExtensionTypes().iterator();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Add a document to the schema cache. The document node should be
     * a document produced by using {@link #exportComponents(net.sf.saxon.event.Receiver)}.
     * The effect is equivalent to calling {@link #addSchema(PreparedSchema)} on
     * the corresponding PreparedSchema.
     *
     * @param source the document to be added, in the form of a Source object
     */

    @Override
    public void importComponents(Source source) throws XPathException {
        try {
            // addSchema performs the license check, the namespace-status rules and the copy into
            // the super-schema; schema errors are rethrown as XPathException.
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Export the schema components in XML form.
     *
     * @param out the destination Receiver to receive the events defining the XML representation
     *            of the contents of the cache
     */

    @Override
    public void exportComponents(net.sf.saxon.event.Receiver out) throws XPathException {
        new SchemaModelSerializer(this, out).serialize();
    }

    /**
     * Clear the schema cache.
     */

    @Override
    public void clearSchemaCache() {
        // Both fields are replaced, not cleared, so references obtained earlier keep the old
        // content. The XML and XSI namespaces go back to status 1 and will be rebuilt by
        // addSchemaForBuiltInNamespace.
        superSchema = new PreparedSchema(this);
        namespaceStatus = new HashMap();
    }

    /**
     * Get a representation of the XSD schema as an XPath function item of type (xs:string)->item()*
     * @return the schema in function item form.
     */
    @Override
    public Function getSchemaAsFunctionItem() {

        Callable schemaFunction = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the argument is used as the key. An unrecognized key
                // yields an empty sequence, not an error.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Schema");
                } else if (key.equals("type definitions")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<SchemaType> iter = getSuperSchema().iterateTypes();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("attribute declarations")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<AttributeDecl> iter = getSuperSchema().iterateAttributeDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("element declarations")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<ElementDecl> iter = getSuperSchema().iterateElementDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("attribute group definitions")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<AttributeGroupDecl> iter = getSuperSchema().iterateAttributeGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("model group definitions")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<ModelGroupDefinition> iter = getSuperSchema().iterateModelGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("notation declarations")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<Notation> iter = getSuperSchema().iterateNotations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("identity-constraint definitions")) {
                    List<Function> list = new ArrayList<Function>();
                    Iterator<IdentityConstraint> iter = getSuperSchema().iterateIdentityConstraints();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // The function item has arity 1 and takes the key string.
        return new CallableFunction(1, schemaFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get a function item that can be used to access the definition of a schema component
     * @param kind the kind of component, for example "type definition" or "element declaration"
     * @param name the name of the component
     * @return a function item that returns information about the desired component, or null if there is none
     * @throws net.sf.saxon.trans.XPathException if the kind of component is not recognized
     */
    @Override
    public Function getSchemaComponentAsFunctionItem(String kind, QNameValue name) throws XPathException {
        // The kind must match one of these strings exactly. Unlike the schema function item, an
        // unknown kind raises an error here.
        if (kind.equals("type definition")) {
            SchemaType type = getSchemaType(name.getStructuredQName());
            return type == null ? null : type.getComponentAsFunction();
        } else {
            StructuredQName qName = name.getStructuredQName();
            if (kind.equals("attribute declaration")) {
                AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else if (kind.equals("element declaration")) {
                ElementDecl decl = (ElementDecl)getElementDeclaration(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else if (kind.equals("attribute group definition")) {
                AttributeGroupDecl decl = getSuperSchema().getAttributeGroup(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else if (kind.equals("model group definition")) {
                ModelGroupDefinition decl = getSuperSchema().getGroup(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else if (kind.equals("notation declaration")) {
                Notation decl = getSuperSchema().getNotation(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else if (kind.equals("identity-constraint definition")) {
                IdentityConstraint decl = getSuperSchema().getIdentityConstraint(qName);
                return decl == null ? null : decl.getComponentAsFunction();
            } else {
                throw new XPathException("Unknown component kind " + kind);
            }
        }
    }

    /**
     * Get the element declaration (or group) with a given name
     *
     * @param fingerprint Integer fingerprint
     * @return the element declaration whose name matches the supplied name, if there is one; otherwise null.
     */

    @Override
    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get the element declaration with a given name
     *
     * @param qName the qualified name of the element whose element declaration is required
     * @return the declaration of the required element, if available; otherwise null
     */

    @Override
    public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        return superSchema.getElementDecl(qName);
    }

    /**
     * Get the declaration (or group) of an attribute with a given name
     *
     * @param fingerprint the fingerprint of the name of the required attribute declaration
     * @return the attribute declaration or attribute group with this name,
     *         if there is one; otherwise null.
     */

    @Override
    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get the attribute declaration (including attribute group) with a given name
     *
     * @param attributeName the name of the required attribute declaration
     * @return the attribute declarations with this name,
     *         if there is one; otherwise null.
     */

    @Override
    public SchemaDeclaration getAttributeDeclaration(StructuredQName attributeName) {
        return superSchema.getAttributeDecl(attributeName);
    }

    /**
     * Get the schema type with a given name
     *
     * @param name the name of the type
     * @return the requested type, if there is one; otherwise null.
     */

    @Override
    public SchemaType getSchemaType(StructuredQName name) {
        // Names in the XSD namespace are resolved against built-in types first. A name there that
        // is not built in falls through to the super-schema.
        if (name.hasURI("http://www.w3.org/2001/XMLSchema")) {
            SchemaType t = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (t != null) {
                return t;
            }
        }
        return superSchema.getType(name);
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // The following methods define schema-related data structures for use during execution of a transformation
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Make a union type
     *
     * @param memberTypes the member types of this union type
     * @return a UserUnionType object describing the union type
     */
    @Override
    public UserUnionType makeUserUnionType(List<AtomicType> memberTypes) {
        List<TypeReference> memberRefs = new ArrayList<TypeReference>(memberTypes.size());
        for (AtomicType at : memberTypes) {
            TypeReference ref = new TypeReference(
                                    at.getFingerprint(), this, ExplicitLocation.UNKNOWN_LOCATION);
            memberRefs.add(ref);
        }
        UserUnionType uut = new UserUnionType(this);
        FastStringBuffer fsb = new FastStringBuffer(256);
        String sep = "";
        // The type's local name is the member names joined by "-". Members named A and B give
        // "A-B" in the anonymous-type namespace with prefix anon. The same list in the same order
        // always yields the same name, and the reversed order yields a different one.
        for (AtomicType at : memberTypes) {
            fsb.append(sep);
            sep = "-";
            fsb.append(at.getName());
        }
        StructuredQName qName = new StructuredQName("anon", "http://ns.welromex.com/anonymous-type", fsb.toString());
        // The fingerprint is allocated from the name pool for that constructed name.
        uut.setTypeName(qName, getNamePool().allocateFingerprint(
                qName.getURI(), qName.getLocalPart()));
        uut.setMemberTypeReferences(memberRefs);
        return uut;
    }

    /**
     * Test whether a notation is declared
     *
     * @param uri   the URI of the notation name
     * @param local the local part of the notation name
     * @return true if the notation is declared in the schema, false otherwise
     */
    @Override
    public boolean isDeclaredNotation(String uri, String local) {
        return superSchema.getNotation(new StructuredQName("", uri, local)) != null;
    }

    /**
     * Check that a type is validly derived from another type
     *
     * @param derived the derived type
     * @param base    the base type
     * @param block   the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */
    @Override
    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        // For simple types, a non-null string reports the failure. Complex types throw from
        // checkTypeDerivation themselves.
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) derived, base, block);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // The following methods deal with schema validation performed during the transformation
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Do any initialization of the validation reporting context needed for validation
     * error reporting
     *  @param context the XPath dynamic context
     * @param options        the parsing options
     */
    @Override
    public void prepareValidationReporting(XPathContext context, ParseOptions options) throws XPathException {
    }

    /**
     * Get a receiver (that is, a push destination for schema events) which strips
     * the type annotation from elements and attributes.
     * @param destination the receiver to which the events should be sent
     * @return a receiver that performs the stripping of type annotations.
     */
    @Override
    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }

    /**
     * Make a Schema Validator which may be used to validate a complete document
     *
     * @param receiver          the destination of events for the validated document
     * @param systemId          the document's system identifier
     * @param validationOptions the validation to be applied
     *
     * @param initiatingLocation the location of the construct that initiated validation
     * @return the Receiver to which events should be sent, having first gone through a validation step
     */

    @Override
    public Receiver getDocumentValidator(
            Receiver receiver,
            String systemId,
            ParseOptions validationOptions,
            Location initiatingLocation) {
        int validationMode = validationOptions.getSchemaValidationMode();
        SpaceStrippingRule stripRules = validationOptions.getSpaceStrippingRule();
        SchemaType schemaType = validationOptions.getTopLevelType();
        StructuredQName topLevelElementName = validationOptions.getTopLevelElement();
        ValidationParams params = validationOptions.getValidationParams();
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();

        // validation modes: 1 = strict, 2 = lax, 4 = strip
        if (validationMode != 1 && validationMode != 2 && schemaType == null) {
            if (validationMode == Validation.STRIP) {
                SkipValidator skipValidator = new SkipValidator(receiver);
                ValidationContext vc = new ValidationContext(getConversionRules());
                skipValidator.setValidationContext(vc);
                skipValidator.setSystemId(systemId);
                return skipValidator;
            } else {
                return receiver;
            }
        }
        // The validation pipeline is built from the output end backwards, and each new stage wraps
        // the previous destination. Events therefore flow DocumentValidator → PathMaintainer →
        // StartTagBufferEE → XSIAttributeHandler → ValidationStack → (AssertionTreeBuilder) →
        // TeeOutputter. The tee then feeds both the IdValidator chain (→ EntityValidator →
        // stripper → receiver) and the ConstraintChecker. Reordering the wrapping changes which
        // stage sees events first.
        Receiver destination = receiver;

        // When the options have no rule, the configuration's parse options supply one.
        if (stripRules == null) {
            stripRules = getParseOptions().getSpaceStrippingRule();
        }
        // A stripper is only installed for the ignorable-whitespace rule. Because it wraps the
        // receiver before any validation stage exists, it sits at the output end and only sees
        // events that have already been validated.
        if (stripRules == IgnorableSpaceStrippingRule.getInstance()) {
            destination = stripRules.makeStripper(destination);
        }

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setInitiatingLocation(initiatingLocation);
        vc.setErrorLimit(validationOptions.getValidationErrorLimit());
        // When the pipeline has no controller, a new schema-aware Controller is created and left
        // attached to the pipeline. Other users of the same PipelineConfiguration will therefore
        // see it too.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(this));
            pipe.getController().getExecutable().setSchemaAware(true);
        }
        vc.setController(pipe.getController());
        vc.setValidationParams(params);
        // Entity checking sits between the IdValidator and the output, and is only added on
        // request.
        if (validationOptions.isCheckEntityReferences()) {
            EntityValidator ev = new EntityValidator(destination);
            ev.setValidationContext(vc);
            destination = ev;
        }
        // An explicit invalidity handler wins. Otherwise the options' error listener is used,
        // falling back to the configuration's listener, wrapped as a handler.
        if (validationOptions.getInvalidityHandler() == null) {
            ErrorListener listener = validationOptions.getErrorListener();
            if (listener == null) {
                listener = getErrorListener();
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorListener(listener));
        } else {
            vc.setInvalidityHandler(validationOptions.getInvalidityHandler());
        }

        IdValidator idval = new IdValidator(destination);
        idval.setValidationContext(vc);

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);

        // The tee sends every event both to the ID validator chain and to the constraint checker.
        // Only the IdValidator branch leads on to the receiver; the checker consumes events
        // without forwarding them.
        destination = new TeeOutputter(idval, checker);

        // The assertion tree builder is only added when xsdVersion is 11. It is registered on the
        // pipeline under its class name so that other stages can look it up there.
        if (xsdVersion == 11) {
            boolean retainComments = getBooleanProperty("http://saxon.sf.net/feature/assertionsCanSeeComments");
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }

        ValidationStack val = new ValidationStack(destination, validationMode, schemaType);

        val.setPipelineConfiguration(pipe);
        val.setValidationContext(vc);
        vc.setConstraintChecker(checker);
        // The top-level element name keeps its prefix when converted for the stack.
        if (topLevelElementName != null) {
            val.setTopLevelElement(new FingerprintedQName(
                    topLevelElementName.getPrefix(), topLevelElementName.getURI(), topLevelElementName.getLocalPart()));
        }

        // host languages: 50 = XSLT, 51 = XQuery, 52 = XML Schema
        int hostLanguage = pipe.getHostLanguage();
        // Error codes by host language: XSLT uses XTTE1540 when a type was given, XTTE1510 for
        // strict and XTTE1515 otherwise. XQuery uses XQDY0027, and XML Schema (52) has no host
        // error code. Any other host language leaves the context's code as it was.
        if (hostLanguage == 50) {
            if (schemaType != null) {
                vc.setErrorCode("XTTE1540");
            } else if (validationMode == 1) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == Configuration.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == 52) {
            vc.setErrorCode(null);
        }

        // The XSI handler sits in front of the ValidationStack so that xsi: attributes are
        // processed before the stack validates the element. The same StartTagBufferEE instance is
        // handed to the validation context and to the constraint checker, so both work from one
        // buffer.
        XSIAttributeHandler xsi = new XSIAttributeHandler(val);
        xsi.setSystemId(systemId);
        StartTagBufferEE stb = new StartTagBufferEE(xsi);
        vc.setStartTagBuffer(stb);
        xsi.setValidationContext(vc);
        checker.setStartTagBuffer(stb);
        PathMaintainer pathMaintainer = new PathMaintainer(stb);
        pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer);

        // The DocumentValidator is the outermost stage. It uses XTTE1550 for XSLT and XQDY0061 for
        // every other host language, including XML Schema.
        DocumentValidator dv = new DocumentValidator(pathMaintainer, hostLanguage == 50 ? "XTTE1550" : "XQDY0061");

        // The copier is registered under the CopyInformee class name, so it is found by that key
        // rather than by its own class.
        LocationCopier copier = new LocationCopier(true);
        pipe.setComponent(CopyInformee.class.getName(), copier);

        // Validation is only started once every stage is wired and the checker and start-tag
        // buffer are registered in the context.
        vc.startValidation(systemId);
        return dv;
    }

    /**
     * Make a Element Validator that may be used to process a stream of XML events representing
     * an element constructed as a parentless element in XSLT/XQuery/XPath.
     *
     * @param receiver          the receiver to which the validated element should be written
     * @param options the ParseOptions containing details of the type of validation required
     * @param  location the static location of the instruction
     * @return the Receiver to which events should be sent, having first gone through a validation step
     * @throws net.sf.saxon.trans.XPathException if a validation error occurs
     */
    @Override
    public SequenceReceiver getElementValidator(
            SequenceReceiver receiver,
            ParseOptions options,
            Location location) throws XPathException {
        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        StructuredQName elemName = options.getTopLevelElement();
        // validation modes: 1 = strict, 3 = preserve, 4 = strip, 8 = by type
        if (validation == Validation.STRIP) {
            // For strip mode, a SkipValidator is only inserted when the receiver uses type
            // annotations; otherwise no stripping stage is added.
            if (receiver.usesTypeAnnotations()) {
                return new SkipValidator(receiver);
            } else {
                return receiver;
            }
        }
        SequenceReceiver destination = receiver;

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // This sets the recovery flag on the shared pipeline, not only on this validator. It is on
        // when the configuration asks for validation warnings or the options ask to continue after
        // errors.
        pipe.setRecoverFromValidationErrors(isValidationWarnings() || options.isContinueAfterValidationErrors());
        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setErrorLimit(options.getValidationErrorLimit());

        // Unlike getDocumentValidator, no Controller is created here, so the context gets whatever
        // the pipeline already holds, possibly null.
        vc.setController(pipe.getController());
        vc.setValidationParams(options.getValidationParams());
        vc.setInitiatingLocation(location);

        if (options.getInvalidityHandler() == null) {
            ErrorListener listener = options.getErrorListener();
            if (listener == null) {
                listener = getErrorListener();
            }
            vc.setInvalidityHandler(new InvalidityHandlerWrappingErrorListener(listener));
        } else {
            vc.setInvalidityHandler(options.getInvalidityHandler());
        }

        ConstraintChecker checker = new ConstraintChecker(pipe);
        checker.setValidationContext(vc);
        // The element pipeline has no IdValidator. The checker is teed beside the receiver
        // directly.
        destination = new TeeOutputter(destination, checker);
        vc.setConstraintChecker(checker);

        if (xsdVersion == 11) {
            boolean retainComments = getBooleanProperty("http://saxon.sf.net/feature/assertionsCanSeeComments");
            AssertionTreeBuilder atb = new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }

        ContentValidator contentValidator = null;
        // In by-type mode (8), the content validator is built from the supplied type alone.
        // Construction problems are collected into the list, and only the first one is thrown.
        if (validation == Validation.BY_TYPE) {
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
            contentValidator = ContentValidator.makeValidatorForType(null, schemaType, pipe, destination, failures);
            if (!failures.isEmpty()) {
                throw failures.get(0).makeException();
            }
            contentValidator.setContainingElement(options.getTopLevelElement(), location);
            contentValidator.setValidationContext(vc);

        } else if (validation != 3) {

            ElementDecl decl = null;
            // For any mode other than by-type and preserve, an element name is required even when
            // a type is also given.
            if (elemName == null) {
                throw new IllegalArgumentException(
                        "When validating an element, either a type or an element name must be supplied");
            }
            decl = (ElementDecl)getElementDeclaration(elemName);
            // When the declaration has type alternatives, no content validator is built here and
            // contentValidator stays null. A missing declaration still goes through makeValidator
            // with a null decl.
            if (decl==null || !decl.hasTypeAlternatives()) {
                List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                contentValidator = ContentValidator.makeValidator(
                        decl, elemName, location, vc, schemaType, validation, pipe, destination, failures);
                if (!failures.isEmpty()) {
                    throw failures.get(0).makeException();
                }
            }
        }

        // The stack is always created with mode 1 and no type. The requested mode and type reach
        // validation only through makeValidator.
        ValidationStack vs = new ValidationStack(destination, 1, null);
        vs.setValidationContext(vc);
        vs.setPipelineConfiguration(pipe);
        // host languages: 50 = XSLT, 51 = XQuery, 52 = XML Schema
        int hostLanguage = pipe.getHostLanguage();
        if (hostLanguage == 50) {
            if (validation == Validation.BY_TYPE) {
                vc.setErrorCode("XTTE1540");
            } else if (validation == 1) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == Configuration.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == 52) {
            vc.setErrorCode(null);
        }
        if (contentValidator != null) {
            vs.setInitialValidator(contentValidator);
        }
        XSIAttributeHandler xsi = new XSIAttributeHandler(vs);
        StartTagBufferEE startTagBuffer = new StartTagBufferEE(xsi);
        vc.setStartTagBuffer(startTagBuffer);
        xsi.setValidationContext(vc);
        checker.setStartTagBuffer(startTagBuffer);
        // The caller receives the start-tag buffer, the first stage in this pipeline. This path
        // has no DocumentValidator or PathMaintainer.
        destination = startTagBuffer;
        // The location must be non-null here, because its system id starts validation.
        vc.startValidation(location.getSystemId());
        return destination;
    }

    /**
     * Validate an attribute value.
     * <p>This method is intended for use when an attribute node is constructed
     * using an instruction such as attribute or copy.
     * <p>If there is no global attribute declaration corresponding to the name of
     * the attribute, strict validation fails with XTTE1512; otherwise the attribute
     * is untyped.
     * @param nodeName    The name of the attribute
     * @param value       A string representing the value of the attribute
     * @param validation  the validation mode (1 = strict)
     * @return the schema type of the attribute if known; otherwise xs:untypedAtomic
     * @throws net.sf.saxon.type.ValidationException if validation was requested and the value is
     *                                               not a valid instance of the declared type, or if the attribute
     *                                               declaration is missing under strict validation
     */
    @Override
    public SimpleType validateAttribute(
            StructuredQName nodeName, CharSequence value, int validation)
            throws ValidationException, MissingComponentException {

        // With no license found, every attribute is untypedAtomic, with no error even under strict
        // validation.
        if (isLicenseNotFound()) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nodeName);
        if (decl == null) {
            // Strict validation without a global declaration fails with XTTE1512. Every other mode
            // returns untypedAtomic.
            if (validation == 1) {
                    ValidationFailure ve = new ValidationFailure(
                            "No global attribute declaration found for attribute " + nodeName.getDisplayName()
                    );
                    ve.setErrorCode("XTTE1512");
                    throw ve.makeException();
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        }
        SimpleType type = decl.getSimpleType();

        // A namespace-sensitive type is rejected in every mode, since the value is checked with a
        // dummy namespace resolver and no parent element supplies namespaces.
        if (type.isNamespaceSensitive()) {
            ValidationFailure err = new ValidationFailure("Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setSchemaType(type);
            err.setErrorCode("XTTE1545");
            throw err.makeException();
        }

        ValidationFailure err = type.validateContent(value, DummyNamespaceResolver.getInstance(), getConversionRules());
        if (err == null) {
            return type;
        } else {
            err.setSchemaType(type);
            // An invalid value gives XTTE1510 under strict validation and XTTE1515 otherwise.
            err.setErrorCode(validation == 1 ? "XTTE1510" : "XTTE1515");
            throw err.makeException();
        }
    }

    /**
     * Construct an XPath or XQuery Parser (a {@link net.sf.saxon.expr.parser.XPathParser} or {@link XQueryParser}).
     * The parser can be used repeatedly to parse different expressions. This method is thread-safe.
     *
     * @param languageCode the script language required: "XP" or "XQ"
     * @param updating     true if XQuery Update is to be recognized
     * @param languageVersion the language version, for example 10 or 31
     * @return an XPath parser initialized with the required options
     */

    @Override
    public XPathParser newExpressionParser(String languageCode, boolean updating, int languageVersion)
            throws XPathException {
        // The update license (bit 4) is checked before the language code, so a request for an
        // updating XPath parser without that license fails here too.
        if (updating && !isLicensedFeature(4)) {
            throw new IllegalArgumentException("XQuery Update requires a Saxon-EE license");
        }
        if ("XQ".equals(languageCode)) {
            // Only XQuery versions 10, 30 and 31 are accepted. An unknown XQuery version raises
            // IllegalArgumentException, whereas an unknown XPath version raises XPathException.
            if (languageVersion != 31 && languageVersion != 30 && languageVersion != 10) {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
            XQueryParser parser = new XQueryParser();
            // Bit 4 selects the EE extension, passing the updating flag, which may be false.
            // Otherwise bit 8, which setLicensedFeatures always sets, selects the PE extension.
            // Before setLicensedFeatures has run, neither applies and no extension is set.
            if (isLicensedFeature(4)) {
                parser.setParserExtension(new XQueryParserExtensionEE(updating));
            } else if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;
        } else if ("XP".equals(languageCode)) {
            // XPath 3.0 is treated as 3.1. Example: version 30 with bit 8 yields a parser with the
            // higher-order-function extension and language 31.
            if (languageVersion == 30) {
                languageVersion = 31;
            }
            if (languageVersion == 31 && isLicensedFeature(8)) {
                XPathParser parser = new XPathParser();
                parser.setParserExtension(new HofParserExtension());
                parser.setLanguage(0, 31);
                return parser;
            }
            // Without bit 8, only 31 and 20 are accepted, and both get a plain parser. Version 10
            // is rejected.
            if (languageVersion != 31 && languageVersion != 20) {
                throw new XPathException("Unknown XPath version " + languageVersion);
            }
            XPathParser parser = new XPathParser();
            parser.setLanguage(0, languageVersion);
            return parser;
        } else {
            return super.newExpressionParser(languageCode, updating, languageVersion);
        }
    }

    /**
     * Get a new PendingUpdateList.
     *
     * @return a new empty PendingUpdateList
     */
    @Override
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Make a PipelineConfiguration based on this Configuration
     *
     * @return a new PipelineConfiguration
     */

    @Override
    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = super.makePipelineConfiguration();
        // Each pipeline carries the effective schema resolver, the standard one when none has been
        // set.
        pipe.setSchemaURIResolver(getSchemaURIResolver());
        return pipe;
    }

    /**
     * Make a document projector filter.
     *
     * @param map A PathMapRoot - driving information created during expression analysis, which
     *            defines the nodes in the document that need to be retained
     * @return a FilterFactory for creating the new Stripper
     */

    @Override
    public FilterFactory makeDocumentProjector(final PathMap.PathMapRoot map) {
        // The license (bit 4) is checked when the factory is made, not each time a filter is
        // created.
        checkLicensedFeature(4, "document projection", -1);
        return new FilterFactory() {
            public ProxyReceiver makeFilter(Receiver next) {
                return new Projector(map, next);
            }
        };
    }

    /**
     * Make a document projector filter for an XQuery expression. If analysis of the query identifies
     * the node paths within the context document that the query needs to access, the document
     * is projected so that nodes that aren't needed are filtered out.
     * @param exp the XQueryExpression object
     * @return the document projector, or null if none can be used.
     */
    @Override
    public FilterFactory makeDocumentProjector(XQueryExpression exp) {
        if (exp instanceof XQueryExpressionEE) {
            PathMap map = ((XQueryExpressionEE)exp).getPathMap();
            PathMap.PathMapRoot contextRoot = map.getContextDocumentRoot();
            // With no context-document root, or unknown dependencies, the set of nodes the query
            // reaches cannot be bounded, so null is returned and no projection happens.
            if (contextRoot == null || contextRoot.hasUnknownDependencies()) {
                return null;
            } else {
                return makeDocumentProjector(contextRoot);
            }
        } else {
            // Expressions that are not XQueryExpressionEE are never projected.
            return null;
        }
    }

    // STREAMING

    /**
     * Indicate whether XSLT streamable code is permitted.
     *
     * @param streamability 0=off, 1=on (standard rules)
     */

    public void setStreamability(int streamability) {
        // The license is checked before the value. Without the streaming license, 2 therefore
        // fails with LicenseException rather than IllegalArgumentException.
        if (streamability != 0) {
            checkLicensedFeature(2, "streaming", -1);
        }
        if (streamability == 0 || streamability == 1) {
            this.streamability = streamability;
        } else {
            throw new IllegalArgumentException("The optional streamability='extended' is no longer recognized");
        }
    }

    /**
     * Determine whether streamability analysis is enabled
     *
     * @return 0 (off) or 1 (standard)
     */

    @Override
    public int getStreamability() {
        // The first call fixes the value from license bits 2 or 4 and caches it. Later calls
        // return the cached 0 or 1 even if the license changes.
        if (streamability == -1) {
            if (isLicensedFeature(2) ||
                    isLicensedFeature(4)) {
                streamability = 1;
            } else {
                streamability = 0;
            }
        }
        return streamability;
    }

    /**
     * Get a push pipeline that constructs a document from a sequence of XSLT instructions
     * with streaming of matching nodes
     *
     * @param context the XPath dynamic contex
     * @param mode            The mode to be used for processing streaming nodes encountered in the input
     * @return a Receiver to which XSLT instructions can be sent
     */
    @Override
    public Receiver makeStreamingTransformer(
            XPathContext context, Mode mode) throws XPathException {
        checkLicensedFeature(2, "streaming", -1);
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // This cast requires the top-level package's registry to be an AccumulatorRegistryEE.
        AccumulatorRegistryEE am = (AccumulatorRegistryEE)
                ((PreparedStylesheet)context.getController().getExecutable())
                        .getTopLevelPackage().getAccumulatorRegistry();
        Set<? extends Accumulator> accumulators = null;
        // Accumulators come only from an EE mode. In every other case the set is empty, but it is
        // never null.
        if (mode instanceof ModeEE) {
            Set<? extends Accumulator> modeAccs = ((ModeEE)mode).getAccumulators();
            if (modeAccs != null) {
                accumulators = modeAccs;
            }
        }
        if (accumulators == null) {
            accumulators = Collections.emptySet();
        }

        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        if (am != null && accumulators != null) {
            Map<Accumulator, AccumulatorWatch> watchMap = AccumulatorRegistryEE.registerSelectedAccumulators(wm, accumulators);
            wm.setAccumulatorWatchMap(watchMap);
        }
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);
        SequenceReceiver out = context.getReceiver();
        DecomposingFeed feed = new DecomposingFeed(out);
        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, feed, context);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);
        // A trigger on the document node applies templates in the given mode, feeding results
        // through a DecomposingFeed to the context's current receiver.
        Watch watch = new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, context);
        wm.addWatch(watch, true);
        stb.setUnderlyingReceiver(wm);
        // Events enter through the ContentDetector, then pass the StartTagBuffer, then reach the
        // WatchManager.
        return new ContentDetector(stb);
    }

    /**
     * Make an xsl:stream instruction
     *
     * @param hrefExp the expression defining the source document(s)
     * @param body the body of the xsl:stream instruction
     * @param options for controlling schema validation
     * @param packageData package-level information for XSLT components
     * @param locationCode location of the instruction
     * @param rsc static context information for XPath
     * @return an expression that processes the source documents and applies the body to each document
     */

    @Override
    public Expression makeStreamInstruction(Expression hrefExp,
                                            Expression body,
                                            ParseOptions options,
                                            PackageData packageData,
                                            Location locationCode,
                                            RetainedStaticContext rsc) throws XPathException {
        if (isLicensedFeature(2)) {
            StreamInstr si = new StreamInstr(hrefExp, body, options);
            si.setLocation(locationCode);
            si.setRetainedStaticContext(rsc);
            // Under strict streamability the check runs immediately, and the data it leaves on the
            // expression tree is cleared afterwards.
            if (getBooleanProperty("http://saxon.sf.net/feature/strictStreamability")) {
                List<String> reasons = new ArrayList<String>();
                si.checkStreamability(reasons, getStreamability(), true);
                ExpressionTool.clearStreamabilityData(si);
            }
            // Without package data, the instruction is returned without preparation for streaming.
            if (packageData != null) {
                si.prepareForStreaming(packageData);
            }
            return si;
        } else {
            return super.makeStreamInstruction(hrefExp, body, options, packageData, locationCode, rsc);
        }
    }

    /**
     * Check that a template rule is guaranteed-streamable, reporting XTSE3430 if it is not
     *
     * @param template the template rule
     * @param body     the body of the template rule
     */
    @Override
    public void checkStrictStreamability(XSLTemplate template, Expression body) throws XPathException {
        ContextItemStaticInfo info = makeContextItemStaticInfo(template.getMatch().getItemType(), false);
        // The template body is analysed with a striding context posture. It only passes when the
        // result posture is GROUNDED.
        info.setContextPostureStriding();
        List<String> reasons = new ArrayList<String>();
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        if (s.getPosture() != Posture.GROUNDED) {
            String message = "Template rule is not guaranteed-streamable";
            for (String r : reasons) {
                // Each reason is appended on its own bullet line. Example: one reason r gives
                // "Template rule is not guaranteed-streamable\n  *  r".
                message = message + "\n" + "  *  " + r;
            }
            template.compileError(message, "XTSE3430");
        }
        // Streamability data is cleared after the check, whether or not an error was reported.
        ExpressionTool.clearStreamabilityData(body);
    }

    /**
     * Get the optimizer for this configuration, creating it on demand
     *
     * @return the optimizer
     */

    @Override
    public Optimizer obtainOptimizer() {
        if (!isLicensedFeature(1)) {
            return super.obtainOptimizer();
        } else {
            if (optimizer == null) {
                optimizer = new OptimizerEE(this);
                // The options are intersected with the full EE set, so they can only narrow it.
                // The optimizer is created once, so later option changes do not reach it.
                optimizer.setOptimizerOptions(optimizerOptions.intersect(OptimizerOptions.FULL_EE_OPTIMIZATION));
            }
            return optimizer;
        }
    }

    /**
     * Make a QueryExpression object that wraps the compiled expression and the static context information
     * @param exp the compiled expression
     * @param mainModule the principal module of the query expression
     * @param streaming if the query is being compiled for streaming
     * @return the XQueryExpression object
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    @Override
    public XQueryExpression makeXQueryExpression(
            Expression exp, QueryModule mainModule, boolean streaming)
    throws XPathException {
        return new XQueryExpressionEE(exp, mainModule, streaming);
    }

    /**
     * Get the max number of threads xsl:result-document instructions
     * can use when evaluated concurrently.
     * @return the configured limit
     */
    public int getResultDocumentThreadsLimit() {
        return resultDocumentThreadsLimit;
    }

    /**
     * Process an xsl:result-document instruction. When multithreading is allowed and licensed,
     * the instruction is asynchronous, has an href, and a thread manager is available, the
     * instruction is submitted for execution in a separate thread using a copy of the context;
     * otherwise it is processed synchronously.
     *
     * @param instruction the result document instruction being executed
     * @param body        the body of the instruction
     * @param context     the dynamic context; the important thing is that the context is copied, not
     *                    modified.
     */
    @Override
    public void processResultDocument(final ResultDocument instruction,
                                      final Expression body,
                                      XPathContext context) throws XPathException {
        // All six conditions must hold. With the default limit of availableProcessors(), a
        // single-processor machine always processes result documents synchronously.
        if (resultDocumentThreadsLimit > 1 &&
                getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading") &&
                instruction.isAsynchronous() &&
                isLicensedFeature(2) &&
                instruction.getHref() != null &&
                context.getThreadManager() != null) {
            ThreadManagerEE manager = (ThreadManagerEE)context.getThreadManager();
            // The worker gets its own major context built from the caller's. The caller's context
            // must be a minor context, or this cast fails.
            final XPathContextMajor threadContext = XPathContextMajor.newThreadContext((XPathContextMinor)context);
            // The live iterator is not handed to the worker. A ManualIterator holds the context
            // item and position as they are now. last() is computed lazily by calling getLast() on
            // the original context, with the call synchronized on the finder.
            if (context.getCurrentIterator() != null) {
                ManualIterator manualIterator = new ManualIterator(
                        context.getContextItem(), context.getCurrentIterator().position());
                LastPositionFinder positionFinder = new LastPositionFinder() {
                    @Override
                    public synchronized int getLength() throws XPathException {
                        return context.getLast();
                    }
                };
                manualIterator.setLastPositionFinder(positionFinder);
                threadContext.setCurrentIterator(manualIterator);
            }
            // Group and regex iterators are likewise replaced by snapshots or copies taken before
            // the task is submitted.
            GroupIterator groupItr = context.getCurrentGroupIterator();
            if (groupItr != null) {
                threadContext.setCurrentGroupIterator(groupItr.getSnapShot(context));
            }
            RegexIterator regexItr = context.getCurrentRegexIterator();
            if (regexItr != null) {
                threadContext.setCurrentRegexIterator(new ManualRegexIterator(regexItr));
            }
            // Any Exception is captured in the Outcome instead of thrown, so it reaches whoever
            // reads the completion service rather than being lost in the worker thread.
            java.util.concurrent.Callable<Outcome<Boolean>> task = new java.util.concurrent.Callable<Outcome<Boolean>>() {
                public Outcome<Boolean> call() {
                    try {
                        instruction.processInstruction(body, threadContext);
                        return new Outcome(Boolean.TRUE);
                    } catch (Exception e) {
                        return new Outcome(e);
                    }
                }
            };
            // The task is only submitted; this method does not wait for it to finish.
            manager.getCompletionService().submit(task);
        } else {
            super.processResultDocument(instruction, body, context);
        }

    }

    /**
     * Get an item mapping iterator that may evaluate the mapping function in multiple threads,
     * if this is licensed and multithreading is allowed; otherwise an ordinary ItemMappingIterator.
     *
     * @param base   the base iteraor
     * @param action the map action to be applied to each item
     * @return the mapped iterator
     */

    @Override
    public SequenceIterator getMultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action)
    throws XPathException {
        // Multithreaded mapping needs both license bit 1 and the allow-multithreading property.
        if (isLicensedFeature(1) &&
            getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            return new MultithreadedItemMappingIterator(base, action);
        } else {
            return new ItemMappingIterator(base, action);
        }
    }

    /**
     * Make a closure, which represents a value that has not yet been evaluated.
     * Commonly used for a parameter to a called template or function.
     *
     * @param expression the expression that has to be evaluated to return the sequence
     * @param ref        integer reference to a value to be maintained with the closure
     * @return a closure, as a SequenceIterator
     */
    @Override
    public Sequence makeClosure(Expression expression, int ref, XPathContext context)
            throws XPathException {
        // Only the reference value 10000 produces an IndexedValue; every other value uses the
        // superclass closure.
        if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return super.makeClosure(expression, ref, context);
        }
    }

    /**
     * Make a extent of a sequence.
     *
     * @param expression the expression that delivers the contents of the sequence
     * @param ref        integer reference to a value to be maintained with the closure
     * @return the SequenceExtent
     */
    @Override
    public Sequence makeSequenceExtent(Expression expression, int ref, XPathContext context)
            throws XPathException {
        // Only the reference value 10000 produces an IndexedValue; otherwise the sequence is built
        // as an extent.
        if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return SequenceExtent.makeSequenceExtent(expression.iterate(context));
        }
    }

    /**
     * Declare the namespaces associated with the extension elements built into the product *
     */
    @Override
    public void declareBuiltInExtensionElementNamespaces() {
        try {
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactory.class.getName());
            setExtensionElementNamespace("http://welromex.com/ns/interactiveXSLT", IXSLElementFactory.class.getName());
        } catch (XPathException e) {
            // Only the message is kept when the exception is rethrown.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Create and return a static context item info object
     *  @param itemType       the item type of the context item
     * @param maybeAbsent maybeAbsent flag of the context item
     * @return a suitably construted ContextItemStaticInfo object
     */
    @Override
    public ContextItemStaticInfo makeContextItemStaticInfo(ItemType itemType, boolean maybeAbsent) {
        if (!isLicensedFeature(2) &&
                !isLicensedFeature(2)) {
            return super.makeContextItemStaticInfo(itemType, maybeAbsent);
        } else {
            // The EE context info carries the strictStreamability property as read at the time it
            // is created.
            ContextItemStaticInfoEE cit = new ContextItemStaticInfoEE(itemType, maybeAbsent);
            cit.setStrictStreamabilityRules(
                    getBooleanProperty("http://saxon.sf.net/feature/strictStreamability"));
            return cit;
        }
    }

    /**
     * Get the default context item static info, which is used for a global variable or template
     * parameter when there is no select expression
     * @return the default ContextItemStaticInfo.
     */
    @Override
    public ContextItemStaticInfo getDefaultContextItemStaticInfo() {
        return ContextItemStaticInfoEE.DEFAULT;
    }

    /**
     * Create a new mode, in a compilation episode
     * @param modeName the name of the mode to be created; or null for the unnamed mode
     * @param compilerInfo information about the compiler configuration settings
     */

    @Override
    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        if (isLicensedFeature(2)) {
            return new ModeEE(modeName, compilerInfo);
        } else {
            return new ModePE(modeName);
        }
    }

    /**
     * Make a template rule object
     * @return a new TemplateRule
     */

    @Override
    public TemplateRuleEE makeTemplateRule() {
        // An EE template rule is returned regardless of license.
        return new TemplateRuleEE();
    }


    /**
     * Create a ThreadManager.
     *
     * @return either a ThreadManagerEE or null, depending on whether multithreading is allowed
     */
    @Override
    public XPathContextMajor.ThreadManager makeThreadManager() {
        // When multithreading is off, no manager is made, and processResultDocument then always
        // runs synchronously.
        if (getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            return new ThreadManagerEE(this);
        } else {
            return null;
        }
    }

    @Override
    public CompilerInfo makeCompilerInfo() {
        return super.makeCompilerInfo();
    }

    /**
     * Create the service that supports on-the-fly bytecode generation
     * @param hostLanguage          the host language for which bytecode is to be produced
     * @return a new CompilerService
     */
    @Override
    public CompilerService makeCompilerService(int hostLanguage) {
        return new CompilerService(this, hostLanguage);
    }

    /**
     * Obtain a ByteCodeMonitor if this is requested
     * @return the registered ByteCodeMonitor. Create one if necessary.
     */

    public ByteCodeMonitor obtainByteCodeMonitor() {
        if (byteCodeMonitor == null) {
            byteCodeMonitor = new ByteCodeMonitor();
        }
        return byteCodeMonitor;
    }

    /**
     * Write the bytecode monitoring report to a file. If no bytecode monitor exists,
     * an empty report element is written.
     *
     * @param name the name of the file to be written
     */

    @Override
    public void createByteCodeReport(String name) {
        try {
            // A file that cannot be opened is reported on standard error, not thrown. With no
            // monitor, the file holds only an empty report element.
            PrintWriter w = new PrintWriter(new File(name));
            if (byteCodeMonitor != null) {
                byteCodeMonitor.report(w);
            } else {
                w.println("<no-hot-spot-byte-code-generated/>");
            }
            w.close();
        } catch (FileNotFoundException e) {
            System.err.println("Unable to produce bytecode monitoring report: " + e.getMessage());
        }
    }
}
