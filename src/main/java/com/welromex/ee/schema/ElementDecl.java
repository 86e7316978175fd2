package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An element declaration, global or local: name, type, nillability, value constraint and identity
 * constraints. XSD 1.1 type alternatives and substitution groups are not read in this build.
 */
public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private final boolean global;
    private StructuredQName elementName;
    private TypeReference typeReference;
    private boolean nillable;
    private boolean abstractDecl;
    private String valueConstraint;
    private boolean fixed;
    /**
     * Returned as the live list by getIdentityConstraints, so changes made by callers alter this
     * declaration.
     */
    private final List<IdentityConstraint> identityConstraints = new ArrayList<IdentityConstraint>(2);

    /**
     * Create an element declaration, global or local
     */
    public ElementDecl(EnterpriseConfiguration config, boolean global) {
        setConfiguration(config);
        this.global = global;
    }

    /**
     * Set the name of the element
     */
    public void setElementName(StructuredQName name) {
        elementName = name;
    }

    /**
     * Get the name of the element
     */
    public StructuredQName getComponentName() {
        return elementName;
    }

    /**
     * Ask whether this is a global declaration
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the reference to the declared type (none means xs:anyType)
     */
    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    /**
     * Get the declared type: xs:anyType if none was given
     */
    public SchemaType getType() throws MissingComponentException {
        // May throw when the type reference cannot be resolved. No reference at all always gives
        // xs:anyType.
        return typeReference == null ? AnyType.getInstance() : typeReference.getTarget();
    }

    /**
     * Say whether xsi:nil is allowed
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Ask whether xsi:nil is allowed
     */
    public boolean isNillable() {
        return nillable;
    }

    /**
     * Say whether the declaration is abstract
     */
    public void setAbstract(boolean abstractDecl) {
        this.abstractDecl = abstractDecl;
    }

    /**
     * Ask whether the declaration is abstract
     */
    public boolean isAbstract() {
        return abstractDecl;
    }

    /**
     * Set the default (fixed false) or fixed value, in lexical form
     */
    public void setValueConstraint(String value, boolean fixed) {
        valueConstraint = value;
        this.fixed = fixed;
    }

    /**
     * Get the fixed value in lexical form, or null
     */
    public String getFixedValue() {
        // A default value gives null here, because only a fixed value is reported.
        return fixed ? valueConstraint : null;
    }

    /**
     * Add an identity constraint scoped to this element
     */
    public void addIdentityConstraint(IdentityConstraint constraint) {
        identityConstraints.add(constraint);
    }

    /**
     * Get the identity constraints scoped to this element
     */
    public List<IdentityConstraint> getIdentityConstraints() {
        return identityConstraints;
    }

    /**
     * Ask whether the declaration has XSD 1.1 type alternatives: never, since they are not read
     */
    public boolean hasTypeAlternatives() {
        return false;
    }

    /**
     * Status 2 is set before the type is resolved. A re-entrant call, through a type that leads
     * back to this element, then returns true instead of recursing. 3 records success and 4
     * records failure.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            SchemaType type = typeReference == null ? AnyType.getInstance()
                    : PreparedSchema.validateReference(typeReference, compiler, false);
            // A missing type fails. Types that are not user schema components need no fixup.
            boolean ok = type != null && (!(type instanceof UserSchemaComponent) || ((UserSchemaComponent) type).fixup(compiler));
            setFixupStatus(ok ? 3 : 4);
        }
        return getFixupStatus() != 4;
    }

    /**
     * Check the type, that a value constraint is valid for it, and the identity constraints
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The result is computed once. While validation is in progress (status 2), a re-entrant
        // call returns true.
        if (getValidationStatus() != 0) {
            return getValidationStatus() != 4;
        }
        setValidationStatus(2);
        boolean ok = fixup(compiler);
        // getType is called only after a successful fixup, because an unresolved reference would
        // throw.
        SchemaType type = ok ? getType() : null;
        ok = ok && (!(type instanceof UserSchemaComponent) || ((UserSchemaComponent) type).validate(compiler));
        if (ok && valueConstraint != null) {
            // A complex type without simple content gives a null content type here.
            SimpleType content = type instanceof SimpleType ? (SimpleType) type : ((ComplexType) type).getSimpleContentType();
            ValidationFailure f = content == null ? null
                    : content.validateContent(valueConstraint, null, compiler.getConfiguration().getConversionRules());
            // Fails when the value is invalid for the simple content. With no simple content, it
            // fails unless the complex type's variety is 3.
            if (f != null || content == null && !(type instanceof UserComplexType && ((UserComplexType) type).getVariety() == 3)) {
                compiler.error("The value constraint of element " + elementName.getDisplayName() + " does not fit its type"
                        + (f == null ? "" : ": " + f.getMessage()), this);
                ok = false;
            }
        }
        // &= evaluates every constraint even after an earlier failure, so all their errors are
        // reported. Any single failure still makes the result false.
        for (IdentityConstraint ic : identityConstraints) {
            ok &= ic.fixup(compiler) && ic.validate(compiler);
        }
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("element");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", elementName.getLocalPart());
        serializer.emitAttribute("targetNamespace", elementName.getURI());
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", "" + global);
        serializer.emitAttribute("nillable", "" + nillable);
        serializer.emitAttribute("abstract", "" + abstractDecl);
        if (valueConstraint != null) {
            serializer.emitAttribute(fixed ? "fixed" : "default", valueConstraint);
        }
        for (IdentityConstraint ic : identityConstraints) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(ic, false));
            serializer.endElement();
        }
        serializer.endElement();
    }

    /**
     * Takes one argument, a property name. Unknown names give the empty sequence. The value
     * constraint is returned in lexical form, whether fixed or default.
     */
    public Function getComponentAsFunction() {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                switch (arguments[0].head().getStringValue()) {
                    case "class":
                        return new StringValue("Element Declaration");
                    case "implementation":
                        return new ObjectValue<ElementDecl>(ElementDecl.this);
                    case "name":
                        return new StringValue(elementName.getLocalPart());
                    case "target namespace":
                        return new AnyURIValue(elementName.getURI());
                    case "type definition":
                        return getType().getComponentAsFunction();
                    case "scope":
                        return new StringValue(global ? "global" : "local");
                    case "value constraint":
                        return valueConstraint == null ? EmptySequence.getInstance() : new StringValue(valueConstraint);
                    case "nillable":
                        return BooleanValue.get(nillable);
                    case "abstract":
                        return BooleanValue.get(abstractDecl);
                    default:
                        return EmptySequence.getInstance();
                }
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
