package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Represents an atomic type defined in a user-written schema (and which is therefore not
 * a built-in type).
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Computed lazily by isNamespaceSensitive() and cached here; null means not yet computed.
     */
    private Boolean namespaceSensitive;
    private StringConverter stringConverter;
    private AtomicTypeValidator compiledValidator;
    private ConversionRules compiledConversionRules;
    /**
     * Counts interpreted validateContent calls. It stops advancing once a compiled validator
     * exists.
     */
    private int counter = 0;
    /**
     * Replaced by the configured threshold in the constructor. Set to Integer.MAX_VALUE once
     * compilation has failed.
     */
    private int thresholdForCompilation = 100;
    /**
     * When true, validateContent never attempts bytecode compilation again.
     */
    private boolean uncompilable = false;

    /**
     * Each set holds facet classes. validate(SchemaCompiler) compares them with fac.getClass() by
     * exact class, so a facet subclass not listed here is rejected.
     */
    private static final Set<Class> STRING_FACETS = new HashSet<Class>(16);
    private static final Set<Class> BOOLEAN_FACETS = new HashSet<Class>(16);
    private static final Set<Class> ORDERED_FACETS = new HashSet<Class>(16);
    private static final Set<Class> CALENDAR_FACETS = new HashSet<Class>(16);
    private static final Set<Class> DECIMAL_FACETS = new HashSet<Class>(16);

    static {
        // permitted facets on types derived from string-like primitive types
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);
        // permitted facets on types derived from boolean
        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);
        // permitted facets on types derived from other ordered primitive types
        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);
        // permitted facets on types derived from calendar types
        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);
        // permitted facets on types derived from decimal
        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }


    /**
     * Create an atomic type
     *
     * @param config the configuration for the type
     */

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
        // The property value is unboxed into an int, so the configuration must supply an Integer
        // for this key.
        thresholdForCompilation = (Integer) config.getConfigurationProperty("http://saxon.sf.net/feature/thresholdForCompilingTypes");
    }

    /**
     * Is the type atomic?
     *
     * @return true, always true
     */

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Is this item type a plain schema type? That is, a built-in type, or a type derived from
     * a built-in type purely by restriction?
     *
     * @return true, always true
     */

    public boolean isPlainType() {
        return true;

    }

    /**
     * Determine whether the type can hold instances of the type xs:ID or one of its subtypes
     *
     * @return true if it can
     */

    public boolean isIdType() throws MissingComponentException {
        return getBaseType().isIdType();
    }

    /**
     * Determine whether the type can hold instances of the type xs:IDREF or one of its subtypes
     *
     * @return true if it can
     */

    public boolean isIdRefType() throws MissingComponentException {
        return getBaseType().isIdRefType();
    }

    //////////////////////////////////////////////////////////////////////////
    // Methods inherited from interface PlainType: see interface for details
    //////////////////////////////////////////////////////////////////////////

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Get the name of the type as a StructuredQName, unless the type is anonymous, in which case
     * null is returned
     *
     * @return the name of the type, or null if it is anonymous
     */

    public StructuredQName getTypeName() {
        if (isAnonymousType()) {
            return null;
        }
        return getStructuredQName();
    }

    /**
     * Test whether this type is a primitive type. Always false for user-defined types.
     */

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Get the UType of the primitive type from which this type is derived
     *
     * @return the UType of the primitive type
     */

    public UType getUType() {
        return getPrimitiveItemType().getUType();
    }


    /**
     * Ask whether this type is ordered. An ordered type is one in which
     * values can be compared using lt, gt, le, ge; the alternative is a type whose values
     * can be compared only for equality.
     */

    public boolean isOrdered(boolean optimistic) {
        // The result depends only on the primitive type and the optimistic argument.
        return getPrimitiveItemType().isOrdered(optimistic);
    }

    /**
     * Test whether this is an abstract type.
     *
     * @return false, always, for user-defined atomic types
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Get a StringConverter: a factory object that can be used for converting between
     * strings and instances of this type.
     */

    public StringConverter getStringConverter(ConversionRules rules) {
        // Once cached, this converter is returned for every later call, whatever rules those calls
        // pass.
        if (stringConverter == null) {
            StringConverter sc;

            ItemType prim = getPrimitiveItemType();

            // If this is a derivation of xs:string (fingerprint 513), use a string converter
            if (((AtomicType) prim).getFingerprint() == StandardNames.XS_STRING) {
                // A direct restriction of xs:string needs no built-in intermediate check. A
                // derived string type such as one based on xs:token goes through the
                // derived-subtype converter.
                if (getBuiltInBaseType() == BuiltInAtomicType.STRING) {
                    sc = new StringConverter.StringToStringSubtype(rules, this);
                } else {
                    sc = new StringConverter.StringToDerivedStringSubtype(rules, this);
                }
            } else {
                // For non-string primitives, parse the lexical form as the primitive type first,
                // then down-cast to this type so its facets are applied.
                StringConverter first = getPrimitiveItemType().getStringConverter(rules);
                Converter.DownCastingConverter second = new Converter.DownCastingConverter(this, rules);
                sc = new StringConverter.StringToNonStringDerivedType(first, second);
            }

            // Cache the StringConverter unless the rules carry validation parameters
            if (rules instanceof ValidationContext && ((ValidationContext) rules).hasValidationParams()) {
                // The converter depends on per-validation parameters, so it is built fresh and
                // never cached.
                return sc;
            } else {
                stringConverter = sc;
            }
        }
        return stringConverter;
    }


    /**
     * Validate this simple type
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }

        // If the base type is a simple type definition, point the base type reference
        // at the simple type it defines
        if (getBaseType() instanceof SimpleTypeDefinition) {
            // Later lookups through the reference then reach the SimpleType directly rather than
            // its definition.
            SimpleType simpleType = ((SimpleTypeDefinition) getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(simpleType);
        }

        // Check that all the facets that exist are allowable for this kind of type,
        // selected by the fingerprint of the primitive type

        AtomicType prim = getPrimitiveItemType();
        Set<Class> allowed = null;
        // A primitive fingerprint matching none of these cases leaves allowed null. Any facet at
        // all then raises an error, while a type with no facets still validates.
        switch (prim.getFingerprint()) {
            case 513:
            case 527:
            case 528:
            case 529:
            case 530:
            case 531:
                allowed = STRING_FACETS;
                break;
            case 514:
                allowed = BOOLEAN_FACETS;
                break;
            case 515:
            case 533:
                allowed = DECIMAL_FACETS;
                break;
            case 516:
            case 517:
            case 518:
            case 633:
            case 634:
                allowed = ORDERED_FACETS;
                break;
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                allowed = CALENDAR_FACETS;
                break;
            default:
                break;
        }
        // The extended list includes inherited facets, so a facet declared on an ancestor is
        // checked too. Only the first disallowed facet is reported.
        for (Facet fac : getExtendedFacetList()) {
            if (allowed != null && allowed.contains(fac.getClass())) {
                // no action
            } else {
                compiler.error("The " + fac.getName() +
                                       " facet is not applicable to types derived from " + prim.getDisplayName(),
                       this);
                return false;
            }
        }

        return true;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        // True for values of this type or of any type derived from it. Non-atomic items never
        // match.
        return item instanceof AtomicValue && Type.isSubType(((AtomicValue) item).getItemType(), this);
    }


    /**
     * Validate a string against this type. After the number of calls reaches the compilation
     * threshold, an attempt is made to compile a bytecode validator for the type.
     *
     * @param value    the unnormalized string to be validated
     * @param resolver the namespace resolver to be used if this is namespace-sensitive
     * @param rules    the conversion rules to be used
     * @return null if the string is valid, otherwise a ValidationFailure describing the error
     * @throws UnsupportedOperationException if the type is namespace-sensitive and no resolver is supplied
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        // A compiled validator is bound to the rules object it was compiled with, compared by
        // identity. Calls with any other rules use the interpreted path below.
        if (compiledValidator != null) {
            if (rules == compiledConversionRules) {
                // ignore the resolver, since the information is not needed
                return compiledValidator.validate(value);
            }
        } else {
            // The counter is post-incremented. With a threshold of 100, the 101st interpreted call
            // is the first to attempt compilation.
            if (counter++ >= thresholdForCompilation && !uncompilable) {
                Configuration config = getConfiguration();
                if (config.isLicensedFeature(1) &&
                        config.getBooleanProperty("http://saxon.sf.net/feature/generateByteCode")) {
                    try {
                        compiledValidator = new CompilerService(
                                config, 50).compileAtomicValidator(this, rules);
                        compiledConversionRules = rules;
                        if (compiledValidator != null) {
                            if (config.getBooleanProperty("http://saxon.sf.net/feature/debugByteCode")) {
                                config.getLogger().info("Compiled bytecode for type " + getDescription());
                            }
                            return compiledValidator.validate(value);
                        }

                    } catch (CannotCompileException e) {
                        // Both assignments stop any further compilation attempt for this type, so
                        // a failing type pays the cost only once.
                        thresholdForCompilation = Integer.MAX_VALUE;
                        uncompilable = true;
                    }
                }
            }
        }
        StringConverter converter = getStringConverter(rules);
        // QName and NOTATION values need a resolver to map prefixes. A resolver passed for other
        // types is ignored.
        if (isNamespaceSensitive()) {
            if (resolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        return converter.validate(value);
    }

    /**
     * Get the typed value corresponding to a given string value, assuming it is
     * valid against this type
     */

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        StringConverter converter = getStringConverter(rules);
        assert (converter != null);
        if (isNamespaceSensitive()) {
            // Unlike validateContent, no null check is made on the resolver here.
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        return converter.convertString(value).asAtomic();
    }


    /**
     * Get the primitive type at which this type is hierarchically derived.
     */

    public AtomicType getPrimitiveItemType() {
        try {
            // A base type that is not an ItemType raises ClassCastException and is handled below.
            ItemType s = (ItemType) getBaseType();
            if (!s.isPlainType()) {
                // A base that is not plain, for example a union, makes this type act as its own
                // primitive.
                return this;
            }
            return (AtomicType) s.getPrimitiveItemType();
        } catch (ClassCastException err) {
            // A restriction of xs:anySimpleType, or a type whose own fingerprint is primitive, is
            // treated as its own primitive.
            if (getBaseType() == AnySimpleType.getInstance()) {
                return this;
            } else if (Type.isPrimitiveAtomicType(getFingerprint())) {
                return this;
            } else {
                // Any other cast failure is reported and rethrown unchanged.
                getConfiguration().getStandardErrorOutput().println("Internal failure on type " + getDescription());
                throw err;
            }
        }
    }

    /**
     * Get the primitive type annotation code, used when comparing two different types that are derived
     * from the same primitive type
     */

    public int getPrimitiveType() {
        SchemaType s = getBaseType();
        if (s.isAtomicType()) {
            return ((AtomicType) s).getPrimitiveType();
        }
        // Reached when the base is not atomic. The type's own fingerprint then serves as the
        // primitive code.
        return getFingerprint();
    }

    /**
     * Determine whether atomic values of this type are namespace sensitive, that is,
     * if they can only be validated or converted in the possession of an appropriate NamespaceResolver.
     *
     * @return true if the values in this type are namespace-sensitive (requiring a NamespaceResolver
     *         in order to perform conversions to and from strings).
     */

    public boolean isNamespaceSensitive() {
        Boolean sensitive = namespaceSensitive;
        if (sensitive == null) {
            // The walk goes through complex-type bases to their simple content type and stops at
            // the first fingerprint of 1023 or below (an anonymous type has -1).
            SimpleType base = this;
            int fp = base.getFingerprint();
            while (fp > 1023 || fp == -1) {   // walk up past user-defined types
                SchemaType b = base.getBaseType();
                if (b instanceof ComplexType) {
                    try {
                        base = ((ComplexType) b).getSimpleContentType();
                    } catch (MissingComponentException e) {
                        // An unresolvable simple content type is treated as namespace-sensitive,
                        // and the answer is not cached, so the next call walks the hierarchy
                        // again.
                        return true;
                    }
                } else {
                    base = (SimpleType) b;
                }
                fp = base.getFingerprint();
            }

            // xs:QName or xs:NOTATION
            namespaceSensitive = sensitive = (fp == 530 || fp == 531);
        }
        return sensitive;
    }

    /**
     * Return the atomized form of a type. This is a plain type that is a direct or indirect
     * subtype of anyAtomicType, or an item type that is a specific union of plain types.
     *
     * @return the atomized type
     */
    public AtomicType getAtomizedItemType() {
        return this;
    }


    /**
     * Ask whether the values in this type are atomizable
     */

    public boolean isAtomizable() {
        return true;
    }


    /**
     * Returns a shared string from the enumeration facet when one exists, so repeated equal values
     * can be one object. Without enumerations, the argument is returned as is.
     */
    public String getSharedInstance(String value) {
        // If there are enumerations, the instances can be reused
        EnumerationFacetSet facet = (EnumerationFacetSet) getFacet(EnumerationFacet.class);
        if (facet == null) {
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    public String toString() {
        return getStructuredQName().getEQName();
    }

    public int hashCode() {
        // Consistent with isSameType for user types, which requires equal fingerprints. All
        // anonymous types with fingerprint -1 share one hash code.
        return getFingerprint();
    }

    /**
     * Validate an atomic value against the facetList of the supertype. This method is used
     * both when validating an atomic value, and when casting a string value.
     *
     * @param primValue   the value to be validated, already in the form of an atomic value
     *                    of the primitive type for the required type
     * @param lexicalValue optional; may be null. If supplied, for types whose value space is not string,
     *                    overrides the use of primValue.getStringValueCS() in error messages.
     * @param rules       conversion rules to be used for the conversion
     * @return null if the atomic value satisfies all the constraints, or a ValidationFailure
     *         object containing details of the violation if validation fails
     */

    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {
        // The built-in base is checked first, and any failure it reports is returned before this
        // type's own facets are tried.
        BuiltInAtomicType base = (BuiltInAtomicType) getBuiltInBaseType();
        // If the built-in base type is not primitive, check the value against it first
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }

        return checkAgainstFacets(primValue, lexicalValue, getExtendedFacetList(), rules);
    }


    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
        // The primitive type's local name is written with a leading '#'.
        serializer.emitAttribute("primitiveType", "#" + getPrimitiveItemType().getName());
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(this);
    }

    /**
     * Get the set of plain types that are subsumed by this type. This method can be applied
     * to any type, but it is only available publicly for member types of a union type. If this
     * is a plain type, return a singleton set containing the type itself. If it is an item
     * type derived by union, return the types defined in the "memberTypes" property, expanding
     * out recursively any item types derived by union.
     *
     * @return the set of plain types subsumed by this type; for this type, a singleton
     *         set containing the type itself
     */
    public Set<? extends PlainType> getPlainMemberTypes() {
        // An atomic type subsumes only itself.
        return Collections.singleton(this);
    }

    /**
     * Setting false re-enables compilation attempts, but a threshold raised to Integer.MAX_VALUE
     * by a failed compile stays raised.
     */
    public void setUncompilable(boolean flag) {
        uncompilable = flag;
    }
}
