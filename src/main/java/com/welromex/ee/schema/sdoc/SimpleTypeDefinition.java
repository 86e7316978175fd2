package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserListType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Placeholder for an xs:simpleType derived by restriction, read from a schema document before its
 * base type is known. Fixup resolves the base and builds the real atomic, list or union type, which
 * getSimpleType() then returns; until then, and afterwards, the placeholder stands for it.
 */
public class SimpleTypeDefinition extends UserSimpleType {

    private UserSimpleType simpleType;

    /** Create a placeholder for a simple type read from a schema document */
    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /** Get the type that this definition defines (null before fixup) */
    public SimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * Resolve the base type, then build the real type with this definition's name, location, base
     * and facets
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (simpleType != null) {
            return true;
        }
        if (!super.fixup(compiler)) {
            return false;
        }
        SchemaType base = getBaseType();
        if (base instanceof SimpleTypeDefinition) {
            if (!((SimpleTypeDefinition) base).fixup(compiler)) {
                return false;
            }
            base = ((SimpleTypeDefinition) base).getSimpleType();
            getBaseTypeReference().setTarget(base);
        }
        UserSimpleType t;
        if (base instanceof SimpleType && ((SimpleType) base).isListType()) {
            t = new UserListType(getConfiguration());
        } else if (base instanceof SimpleType && ((SimpleType) base).isUnionType()) {
            t = new UserUnionType(getConfiguration());
            ((UserUnionType) t).setMemberTypeReferences(null);
        } else {
            t = new UserAtomicType(getConfiguration());
        }
        t.setLocator(this);
        t.setTypeName(getStructuredQName(), getFingerprint());
        t.setBaseTypeReference(getBaseTypeReference());
        t.setFinalProhibitions(getFinalProhibitions());
        if (getContainingDeclarationName() != null) {
            t.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
        }
        for (Facet f : getFacetList()) {
            t.addFacet(f);
        }
        simpleType = t;
        return t.fixup(compiler);
    }

    /** Validate the type that this definition defines */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return fixup(compiler) && simpleType.validate(compiler);
    }

    public boolean isAtomicType() {
        return simpleType.isAtomicType();
    }

    public boolean isListType() {
        return simpleType != null && simpleType.isListType();
    }

    public boolean isUnionType() {
        return simpleType != null && simpleType.isUnionType();
    }

    public boolean isIdType() throws MissingComponentException {
        return simpleType.isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return simpleType.isIdRefType();
    }

    public boolean isNamespaceSensitive() {
        return simpleType.isNamespaceSensitive();
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return simpleType.validateContent(value, resolver, rules);
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        return simpleType.getTypedValue(value, resolver, rules);
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        simpleType.serializeVariety(serializer);
    }
}
