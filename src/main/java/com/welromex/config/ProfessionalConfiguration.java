package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.HofParserExtension;
import com.welromex.expr.MemoFunction;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XQueryParserExtensionPE;
import com.welromex.expr.compat.TypeChecker10;
import com.welromex.functions.extfn.EXPathFileFunctionSet;
import com.welromex.functions.extfn.VendorFunctionSetPE;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import com.welromex.functions.hof.TypeHierarchyPE;
import com.welromex.functions.registry.UseWhen30HOFunctionSet;
import com.welromex.functions.registry.XPath31HOFunctionSet;
import com.welromex.functions.registry.XQUpdate10FunctionSet;
import com.welromex.functions.registry.XSLT30HOFunctionSet;
import com.welromex.ptree.PTreeSource;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.trans.ModePE;
import com.welromex.trans.PackageLoaderPE;
import com.welromex.xslt3.instruct.EvaluateInstr;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.TypeAliasManagerPE;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.MathFunctionSet;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.ConstructorFunctionLibrary;
import net.sf.saxon.functions.registry.ExsltCommonFunctionSet;
import net.sf.saxon.functions.registry.UseWhen30FunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.ma.arrays.ArrayFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.PatternParser30;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLEvaluate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * This class extends the Configuration with capabilities that are available
 * only in Saxon-PE (Professional Edition). Most of these capabilities are enabled
 * only when a license permitting them has been loaded.
 *
 * The only permitted subclass is com.welromex.config.EnterpriseConfiguration;
 * any other subclass is rejected with a LicenseException when it is constructed.
 */

public class ProfessionalConfiguration extends Configuration {

    private transient HashMap<String, FunctionLibrary> extensionBinders;
    private boolean licenseFound = false;
    private boolean licenseNotFound = false;
    private boolean suppressEvaluationExpiryWarning = false;
    private transient Verifier verifier;
    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;
    private TypeChecker10 typeChecker10 = new TypeChecker10();

    /**
     * Create a configuration
     */

    public ProfessionalConfiguration() {

        // The check compares exact class names, so only these two classes can be constructed. Any
        // other subclass, even of EnterpriseConfiguration, fails here before any state is set up.
        if (!"com.welromex.config.ProfessionalConfiguration".equals(this.getClass().getName()) &&
                !"com.welromex.config.EnterpriseConfiguration".equals(this.getClass().getName())) {
            throw new LicenseException("Unauthorized subclass of Configuration", 6);
        }

        setDynamicLoader(new DynamicLoaderPE());
        verifier = new Verifier();
        // Extension element namespaces are declared before extension functions. The Saxon
        // namespace is registered here, so every instance starts with one factory in the map.
        declareBuiltInExtensionElementNamespaces();
        declareBuiltInExtensionFunctions();
        setSerializerFactory(new SerializerFactoryPE(this));
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            public StaticQueryContext newStaticQueryContext(Configuration config) {
                return new StaticQueryContextPE(config);
            }
        });
        // This property is set through the internal setter, so xsl:evaluate starts out enabled for
        // this edition.
        internalSetBooleanProperty("http://saxon.sf.net/feature/disableXslEvaluate", false);
    }

    /**
     * Read a configuration file using a specific ConfigurationReader class
     */

    protected Configuration readConfigurationFile(Source source) throws XPathException {
        return new ConfigurationReaderPE().makeConfiguration(source);
    }

    /**
     * Create a Configuration, supplying the name of the Configuration class to be instantiated.
     * if classLoader is null, use the current context class loader.
     */
    public static Configuration makeProfessionalConfiguration(ClassLoader classLoader, String className)
    throws RuntimeException {
        // A null name selects this class.
        if (className == null) {
            className = "com.welromex.config.ProfessionalConfiguration";
        }
        try {
            // A null class loader falls back to the thread context loader. If that lookup throws,
            // the loader stays null and Class.forName is used instead.
            ClassLoader loader = classLoader;
            if (loader == null) {
                try {
                    loader = Thread.currentThread().getContextClassLoader();
                } catch (Exception err) {
                    System.err.println("Failed to getContextClassLoader() - continuing");
                }
            }

            Class theClass;
            if (loader != null) {
                try {
                    // Any failure from the chosen loader, not only ClassNotFoundException, is
                    // retried with Class.forName.
                    theClass = loader.loadClass(className);
                } catch (Exception ex) {
                    theClass = Class.forName(className);
                }
            } else {
                theClass = Class.forName(className);
            }
            // The result is cast to Configuration. A class of another type causes a
            // ClassCastException, which is not wrapped.
            return (Configuration) theClass.newInstance();


        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Get the edition code for this Saxon configuration: "HE", "PE", or "EE" for the Saxon
     * Home Edition, the Saxon Professional Edition, or the Saxon Enterprise Edition respectively.
     * @return the two-letter edition level.
     */
    
    public String getEditionCode() {
        return "PE";
    }

    /**
     * Get information about the type hierarchy.
     */

    public TypeHierarchy getTypeHierarchy() {
        // The hierarchy is created lazily and then reused, so later calls return the same
        // TypeHierarchyPE object.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyPE(this);
        }
        return typeHierarchy;
    }

    /**
     * Create a TypeAliasManager to handle xsl:type declarations
     *
     * @return the newly created TypeAliasManager
     */

    public TypeAliasManager makeTypeAliasManager() {
        if (isLicensedFeature(8)) {
            return new TypeAliasManagerPE();
        } else {
            return super.makeTypeAliasManager();
        }
    }

    /**
     * Create a Type Checker
     */

    public TypeChecker getTypeChecker(boolean backwardsCompatible) {
        if (backwardsCompatible) {
            // The shared TypeChecker10 is used only for backwards-compatible checking under a
            // license. Without a license, or when not backwards compatible, the superclass checker
            // is used.
            if (isLicensedFeature(8)) {
                return typeChecker10;
            } else {
                return super.getTypeChecker(true);
            }
        } else {
            return super.getTypeChecker(false);
        }
    }

    public PackageLoaderPE makePackageLoader() {
        return new PackageLoaderPE(this);
    }


    /**
     * Set a property of the configuration.<br>
     * The properties handled here are allow-old-java-uri-format, suppressEvaluationExpiryWarning,
     * the OEM license data, and the license file location; all others are passed to the superclass.
     */

    public void setConfigurationProperty(String name, Object value) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            // The raw value is stored first, and then the Java binder is switched. The strict URI
            // format is the inverse of the boolean, so true allows the old format.
            internalSetBooleanProperty(name, value);
            boolean b = requireBoolean(name, value);
            // The JavaExtensionLibrary under "java" is registered by declareBuiltInExtensionFunctions.
            JavaExtensionLibrary bf = (JavaExtensionLibrary)getExtensionBinder("java");
            bf.setStrictJavaUriFormat(!b);
        } else if (name.equals("http://saxon.sf.net/feature/suppressEvaluationExpiryWarning")) {
            suppressEvaluationExpiryWarning = requireBoolean(name, value);
        } else if (name.equals("http://welromex.com/oem-data")) {
            // The value must be a String holding the license text; any other type fails the cast.
            supplyLicenseKey(new java.io.BufferedReader(new java.io.StringReader((String)value)));
        } else if (name.equals("http://saxon.sf.net/feature/licenseFileLocation")) {
            // Loading from a file location is serialized on the verifier, like the lazy load in
            // isLicensedFeature.
            synchronized (verifier) {
                verifier.loadLicense((String) value);
                licenseFound = true;
                licenseNotFound = false;
                setLicensedFeatures();
            }
        } else {
            super.setConfigurationProperty(name, value);
        }
    }


    /**
     * Get the value of a configuration property. This method
     * checks any properties defined in this class; if it finds
     * none, the request is passed to the superclass.
     * @param name the name of the property
     * @return the value of the property
     */

    public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            JavaExtensionLibrary bf = (JavaExtensionLibrary)getExtensionBinder("java");
            // This reports the inverse of the strict flag, matching how the setter stores it.
            return !bf.isStrictJavaUriFormat();
        } else if (name.equals("http://saxon.sf.net/feature/suppressEvaluationExpiryWarning")) {
            return suppressEvaluationExpiryWarning;
        } else {
            return super.getConfigurationProperty(name);
        }
    }

    /**
     * Supply the OEM text for the license.
     * @param reader The reader of the license - the OEM text
     */

    public void supplyLicenseKey(BufferedReader reader) {
        verifier.supplyLicenseKey(reader);
        licenseFound = true;
        licenseNotFound = false;
        setLicensedFeatures();
    }

    /**
     * Method called to load a license
     *
     * @throws LicenseException if a problem occurs with the license
     *                          file
     */

    protected final void forceLoadLicense() throws LicenseException {
        verifier.loadLicense(this);
    }

    /**
     * Import details of license from another configuration object.
     *
     * @param config the other configuration object
     */

    public void importLicenseDetails(ProfessionalConfiguration config) {
        // The verifier object itself is shared, not copied, so later license loads through either
        // configuration affect both.
        verifier = config.verifier;
        licenseFound = config.licenseFound;
        licenseNotFound = config.licenseNotFound;
        setLicensedFeatures();
    }


    /**
     * Get the value of a licensable feature, marking the license as found if it was not
     * already known to be.
     *
     * @param name the name of the required feature
     * @return the value of the feature as reported by the license verifier
     */
    protected String getFeature(String name) {
        String f = verifier.getFeature(name, this);
        // A successful feature lookup proves a license is present, so the flags are brought into
        // line and subclasses are notified. This happens only on the first such call.
        if (!licenseFound) {
            licenseFound = true;
            licenseNotFound = false;
            setLicensedFeatures();
        }
        return f;
    }

    public void checkLicensedFeature(int feature, String name, int localLicenseId) throws LicenseException {
        // Feature 8 is the only feature this edition can grant. Any other feature number is
        // refused with reason 6, whatever license is loaded.
        if (feature != 8) {
            throw new LicenseException("Requested feature (" + name + ") requires Saxon-EE, " +
                    "but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration",
                    6
            );
        }
        // A negative id means there is no package-local license (resolveSource passes -1). A
        // non-negative id is checked against the secondary license first, and if that allows the
        // feature, the primary license is never consulted.
        if (localLicenseId >= 0) {
            if (isFeatureAllowedBySecondaryLicense(localLicenseId, feature)) {
                return;
            }
        }

        // Even after an earlier lookup failed, this path tries to load once more. A failure that
        // is not a LicenseException is reported with reason 5, and the feature name is added to
        // the message.
        if (licenseNotFound) {
            try {
                loadLicense();
            } catch (Exception err) {
                int reason = 5;
                if (err instanceof LicenseException) {
                    reason = ((LicenseException) err).getReason();
                }
                String msg = err.getMessage() + ". A license is needed to use " + name;
                throw new LicenseException(msg, reason);
            }
        }
        // If a license is already known, only testFeature decides. Otherwise the license is loaded
        // under the verifier lock and checked by reportIfMissingLicenseFeature, which reports the
        // serial number and uses reason 4.
        if (licenseFound) {
            if (!testFeature(feature)) {
                throw new LicenseException("Requested feature (" + name + ") requires Saxon-EE, " +
                        "but the current Configuration is an instance of com.welromex.config.ProfessionalConfiguration",
                        6
                );
            }
        } else {
            // licenseFound is set before the feature is tested, so a license that lacks the
            // feature still counts as found on later calls.
            synchronized (verifier) {
                loadLicense();
                licenseFound = true;
                reportIfMissingLicenseFeature(feature, name);
            }
        }
    }

    /**
     * Both flags are set so that isLicensedFeature returns false at once afterwards, without a
     * load attempt.
     */
    public void disableLicensing() {
        verifier.disableLicensing();
        licenseNotFound = true;
        licenseFound = false;
    }

    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return verifier.isFeatureAllowedBySecondaryLicense(localLicenseId, feature);
    }

    protected void reportIfMissingLicenseFeature(int feature, String name) {
        if (!testFeature(feature)) {
            throw new LicenseException("A valid license was found (" + verifier.getSerialNumber() + "), but does not support the requested feature (" +
                    name + ")",
                    4
            );
        }
    }

    /**
     * Determine whether a requested feature is licensed, without throwing an exception if not.
     */

    public final boolean isLicensedFeature(int feature) throws LicenseException {
        // Once licenseNotFound is set, this returns false without trying to load again. The flag
        // is cleared only by a later successful supply or load of a license.
        if (licenseNotFound) {
            return false;
        }
        // Locking on the verifier keeps concurrent callers from loading the primary license more
        // than once. After importLicenseDetails, two configurations share this same lock object.
        synchronized (verifier) {
            if (!licenseFound) {
                try {
                    loadLicense();
                } catch (LicenseException e) {
                    // Only reason code 3 is turned into a quiet false and remembered in
                    // licenseNotFound. Every other license failure is thrown to the caller.
                    if (e.getReason() == 3) {
                        licenseNotFound = true;
                        return false;
                    } else {
                        throw e;
                    }
                }
            }
            // This is reached both after a fresh load and when a license was already found, so the
            // flag ends up true in either case.
            licenseFound = true;
            return testFeature(feature);
        }
    }

    /**
     * Get the value of a feature of the software as held on the licence. The feature might be,
     * for example, "Serial"; the value would be the serial number.
     *
     * @param name The name of the feature required
     * @return For a string-valued feature, the value of the feature; for a Boolean feature
     *         the value is "yes" or "no"; for features that are not recognized to be a feature of the current
     *         Saxon product, the value is null
     */

    public final String getLicenseFeature(String name) {
        return verifier.getFeature(name, this);
    }

    /**
     * Load a primary license for the product.
     *
     */

    protected final void loadLicense() throws LicenseException {
        verifier.loadPrimaryLicense(this);
        // The millisecond clock is taken modulo 100, so this branch runs on about one primary
        // license load in a hundred, and only when the license reports the Evaluation feature as
        // "yes". It then replaces the serializer factory so that serialized output passes through
        // EvaluationNuisance.
        if (System.currentTimeMillis() % 100 == 42 &&
                "yes".equals(verifier.getFeature("Evaluation", this))) {
            // the nuisance value...
            SerializerFactoryPE sf = new SerializerFactoryPE(this) {
                public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties params) throws XPathException {
                    SequenceReceiver r = super.getReceiver(result, pipe, params);
                    // An existing EvaluationNuisance receiver is returned as it is, so the
                    // nuisance wrapper is never applied twice to the same receiver.
                    if (r instanceof EvaluationNuisance) {
                        return r;
                    } else {
                        return new EvaluationNuisance(r);
                    }
                }
            };
            setSerializerFactory(sf);
        }
        // Subclasses are notified after every primary load, including one that installed the
        // replacement serializer factory above.
        setLicensedFeatures();
    }

    /**
     * Notify the configuration to set any subclass-specific features in a newly loaded license.
     */
    protected void setLicensedFeatures() {}

    /**
     * Register a secondary (package-local) license. This method is intended for internal use only.
     * @param dmk the digitally-signed license key (the value of the dm-key/@xml attribute).
     * @return a key that can be used to subsequently test whether
     *         the features enabled by the license are valid.
     */

    public int registerLocalLicense(String dmk) {
      return verifier.registerSecondaryLicense(dmk);
    }

    /**
     * Test whether a particular feature is present in the license
     *
     * @param feature the feature to be tested
     * @return true if the requested feature is present, or false if it is not
     */

    protected boolean testFeature(int feature) {
        // In this edition the answer depends only on the feature number, and 8 is the only number
        // accepted. Subclasses may widen this.
        return feature==8;
    }

    public boolean isLicenseNotFound() {
        return licenseNotFound;
    }

    public boolean isLicenseFound() {
        return licenseFound;
    }

    /**
     * Issue a message about license problems, if any. If no license file is found, licensable
     * features are disabled; any other license problem is rethrown.
     */

    public void displayLicenseMessage() {
        // When no license was found, the message is printed only if timing output is enabled.
        if (licenseNotFound) {
            if (isTiming()) {
                getStandardErrorOutput().println("No license file found - running with licensable features disabled");
            }
        } else {
            try {
                verifier.displayLicenseMessage(this);
                licenseFound = true;
                setLicensedFeatures();
            } catch (LicenseException err) {
                // On any license failure, the configuration switches to the not-found state before
                // deciding whether to rethrow. So even a rethrown error leaves licensable features
                // disabled afterwards.
                licenseFound = false;
                licenseNotFound = true;
                if (err.getReason() == 3) {
                    getStandardErrorOutput().println("No license file found - running with licensable features disabled");
                } else {
                    throw err;
                }
            }
        }
    }

    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        PackageData pack = compilation.getPackageData();
        // A compilation without package data skips the license check entirely and always gets the
        // PE factory. With package data, the PE factory is used if either the local or the primary
        // license allows feature 8.
        if (pack != null) {
            int locLic = pack.getLocalLicenseId();
            int feature = 8;
            if (!isFeatureAllowedBySecondaryLicense(locLic, feature) &&
                    !isLicensedFeature(feature)) {
                return super.makeStyleNodeFactory(compilation);
            }
        }
        return new StyleNodeFactoryPE(this, compilation);
    }

    /**
     * Create an xsl:evaluate instruction
     * @param source the source XSLEvaluate object
     * @param decl the component that contains the instruction
     *
     * @return the compiled instruction
     * @throws net.sf.saxon.trans.XPathException if compilation of the xsl:evaluate instruction fails.
     */

    public Expression makeEvaluateInstruction(XSLEvaluate source, ComponentDeclaration decl) throws XPathException {
        Expression xpath = source.getTargetExpression();
        SequenceType requiredType = source.getRequiredType();
        Expression contextItem = source.getContextItemExpression();
        Expression baseUri = source.getBaseUriExpression();
        Expression namespaceContext = source.getNamespaceContextExpression();
        Expression schemaAware = source.getSchemaAwareExpression();
        Expression withParams = source.getWithParamsExpression();
        EvaluateInstr inst = new EvaluateInstr(xpath, requiredType, contextItem, baseUri, namespaceContext, schemaAware);
        // The parameters are built against the new instruction, so it must exist before this call.
        WithParam[] params = source.getWithParamInstructions(inst, source.getCompilation(), decl, false);
        inst.setActualParams(params);
        inst.setDynamicParams(withParams);
        inst.setDefaultXPathNamespace(source.getDefaultXPathNamespace());
        return inst;
    }

    public XPathParser newExpressionParser(String language, boolean updating, int languageVersion) throws XPathException {
        // Updating parsers are rejected for every language, before the language is even inspected.
        if (updating) {
            throw new IllegalArgumentException("XQuery Update requires Saxon-EE");
        }
        if ("XQ".equals(language)) {
            // The versions 10, 30 and 31 are all accepted, but the parser is always set to version
            // 31.
            if (languageVersion != 31 && languageVersion != 30 && languageVersion != 10) {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
            XQueryParser parser = new XQueryParser();
            parser.setLanguage(3, 31);
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new XQueryParserExtensionPE());
            }
            return parser;
        } else if ("XP".equals(language)) {
            // XPath 3.0 is treated as 3.1.
            if (languageVersion == 30) {
                languageVersion = 31;
            }
            if (languageVersion == 31 && isLicensedFeature(8)) {
                XPathParser parser = new XPathParser();
                parser.setParserExtension(new HofParserExtension());
                parser.setLanguage(0, 31);
                return parser;
            } else if (languageVersion == 31 || languageVersion == 20) {
                XPathParser parser = new XPathParser();
                parser.setLanguage(0, languageVersion);
                return parser;
            } else {
                throw new XPathException("Unknown XPath version " + languageVersion);
            }
        } else if ("PATTERN".equals(language)) {
            PatternParser30 parser = new PatternParser30();
            if (isLicensedFeature(8)) {
                parser.setParserExtension(new HofParserExtension());
            }
            return parser;
        } else {
            return super.newExpressionParser(language, updating, languageVersion);
        }
    }

    /**
     * Create a FunctionSequenceCoercer to check that a supplied value conforms to
     * a required function item type
     *
     * @param requiredType the required function item type
     * @param exp          the expression supplying the value to be coerced
     * @param role         information for use in error messages
     * @return the coercer
     */
    public Expression makeFunctionSequenceCoercer(
            SpecificFunctionType requiredType, Expression exp, RoleDiagnostic role) {
        return new FunctionSequenceCoercer(exp, requiredType, role);
    }

    /**
     * Get the XSLT 3.0 function library; the higher-order version is used when licensed
     *
     * @return the function library
     */
    public BuiltInFunctionSet getXSLT30FunctionSet() {
        if (isLicensedFeature(8)) {
            return XSLT30HOFunctionSet.getInstance();
        } else {
            return XSLT30FunctionSet.getInstance();
        }
    }

    /**
     * Get the function library containing the functions available in use-when expressions
     *
     * @return the function library
     */
    public BuiltInFunctionSet getUseWhenFunctionSet() {
        if (isLicensedFeature(8)) {
            return UseWhen30HOFunctionSet.getInstance();
        } else {
            return UseWhen30FunctionSet.getInstance();
        }
    }

    /**
     * Get the XPath 3.1 function library; the higher-order version is used when licensed
     *
     * @return the function library
     */
    public BuiltInFunctionSet getXPath31FunctionSet() {
        if (isLicensedFeature(8)) {
            return XPath31HOFunctionSet.getInstance();
        } else {
            return XPath31FunctionSet.getInstance();
        }
    }

    /**
     * Get the function library containing all the standard functions associated with XQuery Update
     *
     * @return the function library
     */
    public BuiltInFunctionSet getXQueryUpdateFunctionSet() {
        return XQUpdate10FunctionSet.getInstance();
    }

    /**
     * Register an extension function binder for a particular kind of function call.
     *
     * @param scheme the module URI prefix, for example "http", "java", or "javascript"
     * @param binder the binder to be used to validate the function and supply an instance of the class
     *               that will actually be called to evaluate the function
     */

    public void setExtensionBinder(String scheme, FunctionLibrary binder) {
        // The map is created lazily. Registering a scheme again replaces the earlier binder.
        if (extensionBinders == null) {
            extensionBinders = new HashMap<String, FunctionLibrary>(4);
        }
        extensionBinders.put(scheme, binder);
    }

    /**
     * Get the extension function binder for a particular scheme, or null if no binder has been registered
     * for that scheme
     *
     * @param scheme the URI scheme name
     */

    public FunctionLibrary getExtensionBinder(String scheme) {
        if (extensionBinders == null) {
            return null;
        }
        return extensionBinders.get(scheme);
    }

    /**
     * Add the registered extension function binders to a function library list, provided
     * that external functions are allowed.
     */

    public void addExtensionBinders(FunctionLibraryList list) {
        // The binders are added only when external functions are allowed; the order follows the
        // HashMap iteration order.
        if (getBooleanProperty("http://saxon.sf.net/feature/allow-external-functions")) {
            if (extensionBinders != null) {
                for (FunctionLibrary f : extensionBinders.values()) {
                    list.addFunctionLibrary(f);
                }
            }
        }
    }

    /**
     * Make a system function
     *
     * @param name  the name of the required function
     * @param arity the number of arguments that the function takes
     * @return    a Function, or null if no function of this name and arity is defined
     * @throws net.sf.saxon.trans.XPathException if no license permits dynamic function calls.
     */

    public Function getSystemFunction(StructuredQName name, int arity)
            throws XPathException {
        if (isLicensedFeature(8)) {
            try {
                // The static context is built once and reused for every later lookup.
                if (staticContextForSystemFunctions == null) {
                    staticContextForSystemFunctions = new IndependentContext(this);
                }
                // The libraries are searched in the order they are added, so a standard function
                // takes precedence over an extension function with the same name and arity.
                FunctionLibraryList lib = new FunctionLibraryList();
                lib.addFunctionLibrary(XPath31FunctionSet.getInstance());
                lib.addFunctionLibrary(getBuiltInExtensionLibraryList());
                lib.addFunctionLibrary(new ConstructorFunctionLibrary(this));
                lib.addFunctionLibrary(getIntegratedFunctionLibrary());
                lib.addFunctionLibrary(getExtensionBinder("java"));
                SymbolicName.F symbolicName = new SymbolicName.F(name, arity);
                return lib.getFunctionItem(symbolicName, staticContextForSystemFunctions);
            } catch (XPathException e) {
                return null;
            }
        } else {
            throw new XPathException("Dynamic function calls require a licensed Saxon Configuration");
        }
    }

    /**
     * Get the list of built-in extension functions known to this Configuration. Without a license,
     * the superclass's list is returned.
     *
     * @return a FunctionLibraryList containing the built-in extension functions
     */

    public FunctionLibraryList getBuiltInExtensionLibraryList() {
        // The unlicensed check comes first, so the cached PE list is never returned without a
        // license, even if it was built earlier.
        if (!isLicensedFeature(8)) {
            return super.getBuiltInExtensionLibraryList();
        }
        // The list is built on first licensed use and cached from then on.
        if (builtInExtensionLibraryList == null) {
            builtInExtensionLibraryList = new FunctionLibraryList();
            builtInExtensionLibraryList.addFunctionLibrary(VendorFunctionSetPE.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(MathFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(MapFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ArrayFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(ExsltCommonFunctionSet.getInstance());
            builtInExtensionLibraryList.addFunctionLibrary(EXPathFileFunctionSet.getInstance());
        }
        return builtInExtensionLibraryList;
    }

    /**
     * Make a user function object. This is a low-level interface to support function call
     * trapping, and should not over-ridden.
     * @param memoFunction set to true if this is a memo function
     * @param streamability the streamability of the function
     * @return the new user function object
     */
    public UserFunction newUserFunction(boolean memoFunction, FunctionStreamability streamability) {
        if (memoFunction) {
            return new MemoFunction();
        } else {
            return new UserFunction();
        }
    }

    private IndependentContext staticContextForSystemFunctions;

    public void declareBuiltInExtensionFunctions() {
        setExtensionBinder("java", new JavaExtensionLibrary());
    }

    /**
     * Set the names and implementation classes of extension element namespaces
     * All calls should be made before any calls on checkExtensionElementAvailable.
     *
     * @param namespace the namespace URI
     * @param className the name of the class that implements this namespace
     * @throws net.sf.saxon.trans.XPathException if the namespace is reserved, or if the class
     *         is not an ExtensionElementFactory
     */

    public void setExtensionElementNamespace(String namespace, String className)
            throws XPathException {
        // Reserved namespaces are refused before anything is stored.
        if (NamespaceConstant.isReserved(namespace)) {
            throw new XPathException("Namespace " + namespace + " is reserved: it cannot be used for extension instructions");
        }
        if (xsltExtensionElementNamespaceMap == null) {
            xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(4);
        }
        try {
            // Only a class that is not an ExtensionElementFactory is reported here; other failures
            // inside getInstance propagate as they are.
            ExtensionElementFactory factory = (ExtensionElementFactory) getInstance(className, null);
            xsltExtensionElementNamespaceMap.put(namespace, factory);
        } catch (ClassCastException e) {
            throw new XPathException("Class " + className + " is not an ExtensionElementFactory");
        }
    }

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            // The built-in Saxon namespace is expected to register without error. If it fails, the
            // error surfaces as an IllegalStateException from the constructor.
            setExtensionElementNamespace("http://saxon.sf.net/",
                    SaxonElementFactory.class.getName());
        } catch (XPathException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Get the factory class for extension elements corresponding to a namespace URI
     *
     * @param namespace the namespace URI to be tested
     * @return null if the namespace is not defined as a namespace that contains extension elements;
     * otherwise, return the corresponding ExtensionElementFactory object.
     */

    public ExtensionElementFactory getExtensionElementFactory(String namespace) {
        if (xsltExtensionElementNamespaceMap == null) {
            return null;
        }
        return xsltExtensionElementNamespaceMap.get(namespace);
    }

    /**
     * Test whether a particular extension element is available.
     *
     * @param qName the name of the required extension element
     * @return true if the required extension element is available, false if it is not
     */

    public boolean isExtensionElementAvailable(StructuredQName qName) {
        ExtensionElementFactory eef = getExtensionElementFactory(qName.getURI());
        // An element is available only if its namespace has a factory and that factory supplies a
        // class for the local name.
        return (eef != null && eef.getExtensionClass(qName.getLocalPart()) != null);
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // The superclass is tried first. The PE source kinds are handled only when it returns
        // null.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        }
        if (source instanceof PTreeSource) {
            // A PTree source is loaded, and its root node replaces the source. A pull provider is
            // passed through unchanged, but both require feature 8.
            checkLicensedFeature(8, "PTree", -1);
            return (((PTreeSource)source).load(this)).getRootNode();
        } else if (source instanceof PullProvider) {
            checkLicensedFeature(8, "pull processing", -1);
            return source;
        }

        return null;
    }

    /**
     * Create a Mode object
     *
     * @param modeName     the name of the Mode
     * @param compilerInfo not used
     * @return the Mode object
     */

    public SimpleMode makeMode(StructuredQName modeName, CompilerInfo compilerInfo) {
        // compilerInfo is ignored; every mode is a ModePE.
        return new ModePE(modeName);
    }

}
