package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.SchemaAttributeTest;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * AttributeDecl is a Saxon object corresponding to an xs:attribute declaration in a schema.
 * If the attribute declaration is an attribute use (within an element declaration or a complexType),
 * this is also represented by an AttributeDecl object.
 */

public final class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private UserComplexType containingComplexType = null;
    private AttributeGroupDecl containingAttributeGroup = null;
    private String defaultValue = null; // default (specified) value of the attribute
    private AtomicSequence fixedValue = null; // fixed (specified) value of the attribute
    private boolean global; 
    private StructuredQName attributeName;
    private int fingerprint;
    private TypeReference simpleTypeRef = null;
    private NamespaceResolver namespaceResolver;
    private boolean inheritable;


    /**
     * Create a schema Attribute Declaration
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Is top-level declaration
     *
     * @return true if global, false if local
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the complexType in which this attribute is defined as a local
     * attribute declaration. Note that this may be an anonymous complexType
     *
     * @param type the containing complexType
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the complexType in which this attribute is defined as a local
     * attribute declaration. Return null if none has been set
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Set the attributeGroup in which this attribute is defined.
     *
     * @param type the containing attributeGroup, or null
     */

    public void setContainingAttributeGroup(AttributeGroupDecl type) {
        containingAttributeGroup = type;
    }

    /**
     * Get the attributeGroup in which this attribute is defined. Return null
     * if it is not defined in an attributeGroup
     */

    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    /**
     * Get the name of the attribute
     *
     * @return the attribute name
     */
    public String getName() {
        return attributeName.getLocalPart();
    }

    /**
     * Get the target namespace for the attribute declaration
     */

    public String getTargetNamespace() {
        return attributeName.getURI();
    }

    /**
     * Get the display name of the attribute (for use in error messages)
     */

    public String getDisplayName() {
        return attributeName.getDisplayName();
    }


    /**
     * Set the name and fingerprint of the attribute
     *
     * @param attributeName the name of the attribute as a structured QName
     * @param fingerprint   the fingerprint of the attribute
     */
    public void setAttributeName(StructuredQName attributeName, int fingerprint) {
        this.attributeName = attributeName;
        this.fingerprint = fingerprint;
    }

    /**
     * Set the name of the attribute, allocating its fingerprint from the name pool
     *
     * @param attributeName the name of the attribute
     */
    public void setAttributeName(StructuredQName attributeName) {
        this.attributeName = attributeName;
        NamePool pool = getConfiguration().getNamePool();
        fingerprint = pool.allocateFingerprint(attributeName.getURI(), attributeName.getLocalPart());
    }

    /**
     * Get the name of this schema component
     */

    public StructuredQName getComponentName() {
        return attributeName;
    }

    /**
     * Set the type of the attribute
     *
     * @param type the reference to the type of the attribute
     */
    public void setTypeReference(TypeReference type) {
        simpleTypeRef = type;
    }


    /**
     * Get the fingerprint of the attribute
     *
     * @return the attribute fingerprint
     */
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the simple type of the attribute
     *
     * @return the SimpleType
     */

    public SimpleType getSimpleType() throws MissingComponentException {
        return (SimpleType) simpleTypeRef.getTarget();
    }

    /**
     * Get the type definition for this attribute declaration
     */

    public SimpleType getType() throws MissingComponentException {
        return getSimpleType();
    }


    /**
     * Get the default value of the attribute
     *
     * @return the attribute default value. Return null to indicate there is no default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the fixed value of the attribute, if fixed
     *
     * @return the fixed value of the attribute. Return null if not specified as fixed
     */
    public AtomicSequence getFixedValue() {
        return fixedValue;
    }

    /**
     * Set the simple type of the attribute (as a SimpleType object)
     *
     * @param simpleType the attribute's simple type
     */
    public void setSimpleType(SimpleType simpleType) {
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(
                    simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Set the default value of the attribute
     *
     * @param value the default value
     */
    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value of the attribute
     *
     * @param value the fixed value
     */
    public void setFixedValue(AtomicSequence value) {
        fixedValue = value;
    }

    /**
     * Set the namespace resolver to be used for operations on this attribute declaration
     *
     * @param resolver the resolver for expanding QNames
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Make a NodeTest that tests for the matching schema declaration
     */

    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaAttributeTest(this);
    }

    /**
     * Say whether this attribute declaration is inheritable
     * @param inherit true if the attribute is inheritable
     */

    public void setInheritable(boolean inherit) {
        this.inheritable = inherit;
    }

    /**
     * Say whether this attribute declaration is inheritable
     */

    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * Determine whether the declaration is nillable.
     * Always returns false, because this property is not applicable to attributes.
     */

    public boolean isNillable() {
        return false;
    }

    /**
     * Determine whether the declaration is abstract.
     * Always returns false, because this property is not applicable to attributes.
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Determine whether there are type alternatives. Always false for attributes
     */
    public boolean hasTypeAlternatives() {
        return false;
    }


    /**
     * Fixup a local declaration that might contain forward references to named types
     */

    @Override
    public boolean fixup(SchemaCompiler schemaCompiler) throws SchemaException, MissingComponentException {
        // Status 2 is set before resolving the type, so a circular reference back to this
        // declaration during the nested fixup sees a non-zero status and is not fixed up a second
        // time. Status 0 means not yet fixed up.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            // resolve the type reference
            SchemaType decl = PreparedSchema.validateReference(simpleTypeRef, schemaCompiler, false);
            if (decl instanceof UserSchemaComponent) {
                if (!((UserSchemaComponent) decl).fixup(schemaCompiler)) {
                    decl = null;
                }
            }
            // A type that cannot be resolved, or whose own fixup failed, leaves this declaration
            // with status 4. validate() checks for 4 and stops there.
            if (decl == null) {
                setFixupStatus(4);
                return false;
            }
            setFixupStatus(3);
        }
        // When fixup was already done or under way on entry, its status is kept: only a failed
        // one (status 4) reports failure.
        return getFixupStatus() != 4;
    }


    /**
     * Validate the attribute declaration, checking its type and any fixed or default value
     * against that type
     *
     * @exception SchemaException if the schema is invalid
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // If fixup failed, the error has already been reported, so validation is marked failed
        // without adding more diagnostics.
        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        boolean result = true;

        // This resolves the same reference again. A null result returns true on purpose, because
        // the unresolved reference was reported during fixup.
        SchemaType decl = PreparedSchema.validateReference(simpleTypeRef, compiler, false);
        if (decl == null) {
            // don't generate additional diagnostics
            return true;
        }
        if (decl.isComplexType()) {
            String err = "The complex type " + decl.getDescription() + " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        }

        SimpleType simpleType = (SimpleType)decl;
        // A SimpleTypeDefinition is unwrapped to the type it defines, and the reference is
        // retargeted. Later calls to getSimpleType() then return the real type, not the definition
        // wrapper.
        if (simpleType instanceof SimpleTypeDefinition) {
            simpleType = ((SimpleTypeDefinition) simpleType).getSimpleType();
            simpleTypeRef.setTarget(simpleType);
        }

        SimpleType stype = simpleType;
        if (stype==null) {
            String err = "The type of attribute " +
                    Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                    " has not been specified";
            compiler.error(err, this);
            return false;
        }

        if (stype instanceof UserSimpleType) {
            result = ((UserSimpleType) stype).validate(compiler);
        }
        // 388 is the fingerprint of xml:id, 560 that of xs:ID
        if (getFingerprint() == 388 && stype.getFingerprint() != 560) {
            compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
            return false;
        }

        // This rule is applied only when the schema language version is 1.0. Under 1.1 an
        // xs:ID-derived attribute may have a fixed or default value. The test uses the built-in
        // base type, so types derived from xs:ID are caught as well.
        if (result && compiler.getLanguageVersion() == 10 &&
                (getFixedValue() != null || getDefaultValue() != null) &&
                stype.getBuiltInBaseType().getFingerprint() == 560) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }

        // The fixed value is converted only when the type itself validated, because converting
        // against a broken type could fail for reasons that have nothing to do with the value.
        if (result && getFixedValue() != null) {
            result = makeFixedValueTyped(compiler, stype);
        }

        // Unlike the fixed value, the default value is checked even if earlier checks failed. It
        // stays stored as a string, not as a typed value.
        if (getDefaultValue() != null) {
            ConversionRules rules = compiler.getConfiguration().getConversionRules();

            // Normalize the default value according to the whitespace facet of the type
            setDefaultValue(Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(), getDefaultValue()).toString());

            ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver, rules);
            if (err != null) {
                compiler.error("Default value " +
                        Err.wrap(getDefaultValue(), Err.VALUE) +
                        " does not not conform to the attribute's type: " +
                        err.getMessage(), this);
                result = false;
            }
        }

        return result;
    }

    /**
     * Make the fixed value typed, checking that it conforms to its type
     * @param compiler the schema compiler
     * @param stype the declared type of the attribute
     * @return true if the value and the declared type are consistent
     * @throws SchemaException if reporting an error to the compiler fails
     */

    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype) throws SchemaException {
        boolean result;
        AtomicSequence fixedValue = getFixedValue();
        assert fixedValue != null;
        CharSequence fixedStringValue = fixedValue.getCanonicalLexicalRepresentation();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err = stype.validateContent(fixedStringValue, namespaceResolver, rules);
        if (err != null) {
            String val = Err.wrap(fixedStringValue, Err.VALUE);
            compiler.error("Fixed value " + val +
                    " does not not conform to the attribute's type: " +
                    err.getMessage(), this);
            result = false;
        } else {
            result = true;
        }
        if (result) {
            try {
                // Namespace-sensitive types such as xs:QName are re-parsed from the string with
                // the declaration's resolver, because the prefixes have to be resolved in the
                // schema document's context.
                if (stype.isNamespaceSensitive()) {
                    setFixedValue(stype.getTypedValue(fixedValue.getStringValue(), namespaceResolver, rules));
                } else if (stype.isAtomicType()) {
                    // For an atomic type only the first item is converted. A fixed value for an
                    // atomic type is expected to hold a single item.
                    AtomicValue v = Converter.convert(fixedValue.head(), (AtomicType) stype, rules);
                    setFixedValue(v);
                } else if (stype instanceof AnySimpleType) {
                    // values of xs:anySimpleType are held as untyped atomic
                    setFixedValue(new UntypedAtomicValue(fixedValue.getStringValue()));
                } else if (getFixedValue().getLength() == 1) {
                    setFixedValue(stype.getTypedValue(fixedValue.getStringValue(), null, rules));
                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }


    /**
     * Test the specified value against the fixed value of this attribute
     *
     * @param value    the value to be tested
     * @param resolver the namespace resolver for any namespace-prefixed names
     * @return true if the values are equal (after conversion to the type of this attribute), or if there is no fixed value
     * @throws net.sf.saxon.type.ValidationException
     *          if the value is invalid against the declared type of the attribute
     * @throws MissingComponentException
     *          if the type reference cannot be resolved
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver)
            throws ValidationException, MissingComponentException {
        // Having no fixed value means any value passes. The declared type is not checked here.
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        // The candidate string is typed with the caller's resolver, not the declaration's, because
        // prefixes in an instance document are resolved against that document's namespaces.
        AtomicSequence actual = getSimpleType().getTypedValue(value, resolver, config.getConversionRules());

        try {
            XPathContext context = config.getConversionContext();
            // Comparison is item by item using codepoint collation, so string-derived fixed values
            // must match exactly, with no case or collation folding. List types compare as
            // sequences of equal length.
            return DeepEqual.deepEqual(
                    fixedValue.iterate(),
                    actual.iterate(),
                    new GenericAtomicComparer(CodepointCollator.getInstance(), context), context, 0);
        } catch (XPathException err) {
            // An XPathException here would come only from the comparison of values already typed,
            // which is not expected, so it is raised as an AssertionError and never reported as a
            // validation error.
            throw new AssertionError(err);
        }
    }

    /**
     * Determine whether two attribute declarations are the same declaration. They must have the
     * same name, and either be declared at the same location in the same document or be in the
     * XML namespace.
     * @param other the other declaration
     * @return true if the two declarations are the same
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        // Operator precedence groups this as same fingerprint AND (same location, i.e. line,
        // column and system id, OR XML namespace). Attributes in the XML namespace with the same
        // name count as one declaration wherever they are declared.
        return this == other ||
                getFingerprint() == other.getFingerprint() &&
                        (getLineNumber() == other.getLineNumber() &&
                        getColumnNumber() == other.getColumnNumber() &&
                        UserDefinedType.isSameURI(getSystemId(), other.getSystemId()) ||
                        getTargetNamespace().equals(NamespaceConstant.XML));
    }

    /**
     * Serialize the schema component in XML form, as an xs:attribute element
     *
     * @param serializer the serializer
     * @throws net.sf.saxon.trans.XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The id is fetched before the element starts so that other components' references, such
        // as containingComplexType, can link to it.
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);

        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // An empty target namespace is left out, not emitted as an empty attribute.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");

        // The containing type is written only for local declarations, because global ones have no
        // containing type. A local declaration inside an attribute group gets no such link.
        if (!isGlobal() && getContainingComplexType()!= null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        // The fixed value is written as a child element so that its typed value, not just its
        // lexical form, is kept.
        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }

        serializer.endElement();
    }

    /**
     * Get a function that can be used to inspect the properties of this schema component.
     * The function takes a single argument, the keyword identifying the property, and
     * returns the value of that property for this attribute declaration.
     *
     * @return the function, bound to this attribute declaration
     */

    public Function getComponentAsFunction() {
        // Each call to the returned function looks up a property by keyword. Unknown keywords give
        // an empty sequence, not an error.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Attribute Declaration");
                } else if (key.equals("implementation")) {
                    return new ObjectValue<>(AttributeDecl.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("type definition")) {
                    return getType().getComponentAsFunction();
                } else if (key.equals("scope")) {
                    Callable scopeFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Scope");
                            } else if (key.equals("variety")) {
                                return new StringValue(isGlobal() ? "global" : "local");
                            } else if (key.equals("parent")) {
                                // A local declaration with neither a containing complex type nor a
                                // containing attribute group also reports an empty parent, the
                                // same as a global one.
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                } else if (getContainingComplexType() != null) {
                                    return getContainingComplexType().getComponentAsFunction();
                                } else if (getContainingAttributeGroup() != null) {
                                    return getContainingAttributeGroup().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunction(1, scopeFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("value constraint")) {
                    // The value constraint is absent only when neither fixed nor default is set.
                    // When both are set, the fixed value takes precedence below.
                    if (getFixedValue() == null && getDefaultValue() == null) {
                        return EmptySequence.getInstance();
                    }
                    Callable constraintFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Value Constraint");
                            } else if (key.equals("variety")) {
                                return new StringValue((getFixedValue() != null ? "fixed" : "default"));
                            } else if (key.equals("value")) {
                                // A default value is returned as a plain string, because defaults
                                // are never converted to typed values. A fixed value is returned
                                // in its typed form.
                                return (getFixedValue() == null
                                        ? new StringValue(getDefaultValue())
                                        : getFixedValue());
                            } else if (key.equals("lexical form")) {
                                return (getFixedValue() == null
                                        ? new StringValue(getDefaultValue())
                                        : new StringValue(getFixedValue().getStringValueCS()));
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };

                    return new CallableFunction(1, constraintFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("inheritable")) {
                    return BooleanValue.get(isInheritable());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
