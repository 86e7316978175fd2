package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * The use of an attribute declaration in a complex type or attribute group: required, optional or
 * prohibited, with its own value constraint, which overrides the declaration's.
 * A reference to a global declaration is resolved by name.
 */
public class AttributeUse {

    private final EnterpriseConfiguration config;
    private AttributeDecl declaration;
    private StructuredQName reference;
    /**
     * 0 means optional, which is also the value when setUse is never called; 1 is required and 2
     * is prohibited.
     */
    private int use;
    private String valueConstraint;
    private boolean fixed;
    /**
     * Typed form of the use's own fixed value. It is built on first request in
     * getUnderlyingFixedValue and reused after that.
     */
    private AtomicSequence typedFixedValue;

    /**
     * Create a use of a local declaration, or (decl null) of the global declaration with a name
     */
    public AttributeUse(EnterpriseConfiguration config, AttributeDecl decl, StructuredQName reference) {
        this.config = config;
        this.declaration = decl;
        this.reference = reference;
    }

    /**
     * Set the use: 0 optional, 1 required, 2 prohibited
     */
    public void setUse(int use) {
        this.use = use;
    }

    /**
     * Ask whether the attribute is required
     */
    public boolean isRequired() {
        return use == 1;
    }

    /**
     * Ask whether the attribute is prohibited
     */
    public boolean isProhibited() {
        return use == 2;
    }

    /**
     * Ask whether the attribute is inheritable (XSD 1.1)
     */
    public boolean isInheritable() throws MissingComponentException {
        return getTarget().isInheritable();
    }

    /**
     * Set the default (fixed false) or fixed value of the use, in lexical form
     */
    public void setValueConstraint(String value, boolean fixed) {
        valueConstraint = value;
        this.fixed = fixed;
    }

    /**
     * Get the name of the attribute
     */
    public StructuredQName getTargetComponentName() {
        // Does not resolve the reference, so it never throws, even when the global declaration is
        // missing.
        return declaration != null ? declaration.getComponentName() : reference;
    }

    /**
     * Get the attribute declaration, resolving a reference against the super-schema if need be
     */
    public AttributeDecl getTarget() throws MissingComponentException {
        // The lookup result is stored in declaration, so the configuration is searched only once.
        // A failed lookup throws every time.
        if (declaration == null) {
            declaration = (AttributeDecl) config.getAttributeDeclaration(reference);
            if (declaration == null) {
                throw new MissingComponentException("Attribute " + reference.getClarkName() + " is not declared");
            }
        }
        return declaration;
    }

    /**
     * Get the attribute declaration (see getTarget)
     */
    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return getTarget();
    }

    /**
     * Resolve a reference to a global attribute declaration, and fix up the declaration
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The schema being compiled is searched first. When it lacks the name, getTarget falls
        // back to the configuration's global declarations.
        if (declaration == null && compiler.getSchema() != null) {
            declaration = (AttributeDecl) compiler.getSchema().getAttributeDecl(reference);
        }
        // An error is reported only when neither the compiled schema nor the configuration
        // declares the name.
        if (declaration == null && config.getAttributeDeclaration(reference) == null) {
            compiler.error("Unknown attribute " + Err.wrap(reference.getDisplayName(), Err.ATTRIBUTE), null);
            return false;
        }
        return getTarget().fixup(compiler);
    }

    /**
     * Get the fixed value: the use's if it has one, otherwise the declaration's
     */
    public AtomicSequence getUnderlyingFixedValue() throws XPathException {
        // A default value on the use does not hide a fixed value on the declaration; only the
        // use's own fixed value overrides it.
        if (!fixed) {
            return getTarget().getFixedValue();
        }
        if (typedFixedValue == null) {
            // The conversion uses the declaration's simple type and no namespace resolver.
            typedFixedValue = getTarget().getSimpleType().getTypedValue(valueConstraint, null, config.getConversionRules());
        }
        return typedFixedValue;
    }

    /**
     * Get the default value: the use's if it has one, otherwise the declaration's
     */
    public String getUnderlyingDefaultValue() throws MissingComponentException {
        // A fixed value on the use suppresses any default from the declaration, so the result is
        // null rather than the declaration's default.
        return valueConstraint != null ? (fixed ? null : valueConstraint) : getTarget().getDefaultValue();
    }

    /**
     * Test a value against the fixed value (see getUnderlyingFixedValue); true if equal or if there is none
     */
    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws XPathException {
        if (!fixed) {
            return getTarget().testFixedValue(value, resolver);
        }
        AtomicSequence actual = getTarget().getSimpleType().getTypedValue(value, resolver, config.getConversionRules());
        XPathContext context = config.getConversionContext();
        // Compares typed values with codepoint collation, not the lexical forms as written.
        return DeepEqual.deepEqual(getUnderlyingFixedValue().iterate(), actual.iterate(),
                new GenericAtomicComparer(CodepointCollator.getInstance(), context), context, 0);
    }

    /**
     * Write the use, with its declaration or a reference to it
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeUse");
        serializer.emitAttribute("use", use == 1 ? "required" : use == 2 ? "prohibited" : "optional");
        if (valueConstraint != null) {
            serializer.emitAttribute(fixed ? "fixed" : "default", valueConstraint);
        }
        // A global declaration is written as a reference to its id. A local one is written inline
        // inside this element.
        if (getTarget().isGlobal()) {
            serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        } else {
            getTarget().serialize(serializer);
        }
        serializer.endElement();
    }
}
