package com.welromex.ee.schema;

import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A simple type defined in a schema: holds its own facets, checks values against its own and
 * inherited facets, and is fixed up and validated as a schema component.
 */
public abstract class UserSimpleType extends UserDefinedType implements SimpleType, SerializableSchemaComponent {

    /**
     * Only the facets declared on this type; inherited ones are reached through
     * getExtendedFacetList.
     */
    private final List<Facet> facets = new ArrayList<Facet>();

    /**
     * Add a facet defined on this type
     */
    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    /**
     * Get the facets of this type and of the user-defined types it derives from
     */
    public List<Facet> getExtendedFacetList() {
        SchemaType base = getBaseType();
        if (!(base instanceof UserSimpleType)) {
            // With a base that is not user-defined, this returns the own list itself, not a copy.
            return facets;
        }
        // Own facets come first, then those of each base in turn, so getFacet finds the nearest
        // declaration of a facet first.
        List<Facet> all = new ArrayList<Facet>(facets);
        all.addAll(((UserSimpleType) base).getExtendedFacetList());
        return all;
    }

    /**
     * Get the first facet, own or inherited, that is an instance of a class; or null
     */
    public Facet getFacet(Class<? extends Facet> facetClass) {
        for (Facet f : getExtendedFacetList()) {
            if (facetClass.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the built-in type this type derives from (xs:anySimpleType for a list or union)
     */
    public SchemaType getBuiltInBaseType() {
        SchemaType t = this;
        // Climbs to the first base that is not user-defined; a restriction of a restriction of
        // xs:integer gives xs:integer.
        while (t instanceof UserSimpleType) {
            t = t.getBaseType();
        }
        return t;
    }

    /**
     * Get the whitespace action: from the whiteSpace facet, else from the base type
     */
    public int getWhitespaceAction() {
        // The nearest whiteSpace facet wins, own or inherited. Only without one is the base type
        // asked, and collapse is the default when the base is not simple.
        Facet f = getFacet(WhitespaceFacet.class);
        SchemaType base = getBaseType();
        return f != null ? ((WhitespaceFacet) f).getWhitespaceAction()
                : base instanceof SimpleType ? ((SimpleType) base).getWhitespaceAction() : Whitespace.COLLAPSE;
    }

    /**
     * Check a typed value, with its lexical form (may be null), against facets: null, or the first violation
     */
    public ValidationFailure checkAgainstFacets(AtomicSequence value, CharSequence lexicalValue,
                                                List<Facet> facetList, ConversionRules rules) {
        for (Facet f : facetList) {
            // The first failing facet in list order is reported, and the rest are not tested.
            // isListType lets a facet treat the value as a list.
            if (!f.testValue(value, lexicalValue, isListType(), rules)) {
                return makeValidationFailure(value, this, f);
            }
        }
        return null;
    }

    /**
     * Make the failure reported when a value violates a facet of a type
     */
    public static ValidationFailure makeValidationFailure(AtomicSequence value, SimpleType type, Facet facet) {
        ValidationFailure vf = new ValidationFailure("The value " + Err.wrap(value.getStringValue(), Err.VALUE)
                + " violates the " + facet.getName() + " facet " + Err.wrap(facet.getLexicalValue(), Err.VALUE)
                + " of the type " + type.getDescription());
        vf.setSchemaType(type);
        // Cites the validity constraint named after the facet, such as cvc-maxLength-valid, clause
        // 1.
        vf.setConstraintReference(2, "cvc-" + facet.getName() + "-valid", "1");
        return vf;
    }

    /**
     * Test whether a simple type derives from a type by methods not blocked: null if so, else the reason
     */
    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        // Walks from the derived type up its base chain. Reaching the base succeeds, while any
        // step whose derivation method is in block fails at once.
        for (SchemaType t = derived; t != null; t = t.getBaseType()) {
            if (t.isSameType(base)) {
                return null;
            }
            if (t instanceof UserDefinedType && (((UserDefinedType) t).getDerivationMethod() & block) != 0) {
                return "Type " + derived.getDescription() + " derives from " + base.getDescription() + " by a blocked method";
            }
        }
        try {
            // Failing that, a type derived from any member of a union base counts as derived from
            // the union.
            for (PlainType member : base instanceof UserUnionType ? ((UserUnionType) base).getPlainMemberTypes()
                    : new ArrayList<PlainType>()) {
                if (isTypeDerivationOK(derived, (SchemaType) member, block) == null) {
                    return null;
                }
            }
        } catch (XPathException e) {
            return e.getMessage();
        }
        return "Type " + derived.getDescription() + " is not derived from " + base.getDescription();
    }

    /**
     * Resolve the base type reference
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0 && getBaseTypeReference() != null) {
            // Status 2 marks fixup in progress. A circular base reference that reaches this type
            // again returns true instead of recursing forever, and validate reports the cycle.
            // Statuses 3 and 4 record success and failure.
            setFixupStatus(2);
            SchemaType base = PreparedSchema.validateReference(getBaseTypeReference(), compiler, false);
            boolean ok = base != null && (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent) base).fixup(compiler));
            setFixupStatus(ok ? 3 : 4);
        }
        // A type with no base reference stays at status 0 and counts as fixed up.
        return getFixupStatus() != 4;
    }

    /**
     * Check that the base type is a simple type allowing this derivation, and convert the facet
     * values to its value space. A type reached again while being validated is circular.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Status 2 means this type is already being validated further up the call chain, so its
        // definition leads back to itself.
        if (getValidationStatus() == 2) {
            compiler.error("The definition of type " + getDescription() + " is circular", this);
        }
        if (getValidationStatus() != 0) {
            // Each type is validated once; later calls return the recorded result, which is false
            // for a circular type.
            return getValidationStatus() == 3;
        }
        setValidationStatus(2);
        boolean ok = fixup(compiler);
        SchemaType base = ok ? getBaseType() : null;
        // A base read as a source definition is replaced by its compiled simple type. The
        // reference is retargeted so that getBaseType returns the compiled type from then on.
        if (base instanceof SimpleTypeDefinition) {
            base = ((SimpleTypeDefinition) base).getSimpleType();
            getBaseTypeReference().setTarget(base);
        }
        if (ok && (!base.isSimpleType() || base instanceof UserDefinedType
                && !((UserDefinedType) base).allowsDerivation(getDerivationMethod()))) {
            compiler.error("Type " + getDescription() + " cannot be derived from " + base.getDescription(), this);
            ok = false;
        }
        // The base is validated before the facets are converted, since conversion relies on its
        // value space.
        ok = ok && (!(base instanceof UserSimpleType) || ((UserSimpleType) base).validate(compiler));
        // Every facet is tried so that each invalid one is reported, but conversion is skipped
        // once anything has failed.
        for (Facet f : facets) {
            try {
                if (ok) {
                    f.fixup((SimpleType) base, compiler.getConfiguration().getConversionRules());
                }
            } catch (ValidationException e) {
                compiler.error("The " + f.getName() + " facet of type " + getDescription() + " is not valid for its base type: "
                        + e.getMessage(), this);
                ok = false;
            }
        }
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Complete the type after validation: nothing to add for a simple type
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Write the variety-specific attributes of the simpleType element
     */
    public abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("simpleType");
        serializer.emitTypeHeader(this);
        serializeVariety(serializer);
        for (Facet f : facets) {
            serializer.startElement(f.getName());
            if (f instanceof EnumerationFacetSet) {
                List<String> values = ((EnumerationFacetSet) f).getStringValues();
                for (int i = 0; i < values.size(); i++) {
                    serializer.startElement("item");
                    serializer.emitAttribute("value", values.get(i));
                    // Namespace-sensitive values such as QNames are written with their namespace
                    // context, so the prefixes in them stay resolvable.
                    if (isNamespaceSensitive()) {
                        serializer.emitNamespaceContext(((EnumerationFacetSet) f).getNamespaceResolver(i));
                    }
                    serializer.endElement();
                }
            } else {
                serializer.emitAttribute("value", f.getLexicalValue());
            }
            serializer.endElement();
        }
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                // The class and variety keys are answered here; any other key is passed to
                // typeProperty.
                return key.equals("class") ? new StringValue("Simple Type Definition")
                        : key.equals("variety")
                        ? new StringValue(isListType() ? "list" : isUnionType() ? "union" : "atomic")
                        : typeProperty(UserSimpleType.this, key);
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
