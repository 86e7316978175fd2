package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * A complex type defined in a schema: content variety (1 empty, 2 element-only, 3 mixed, 4 simple),
 * content model, attributes. A type derived by extension registers itself with its base, and its
 * content model is the base's followed by its own.
 */
public class UserComplexType extends UserDefinedType implements ComplexType, SerializableSchemaComponent {

    private static final String[] VARIETIES = {"", "empty", "element-only", "mixed", "simple"};

    private int variety = 1;
    private Particle particle;
    private AttributeGroupDecl attributeGroup;
    private boolean abstractType;
    private int languageVersion = 10;

    /** Create a complex type at a location in a schema document */
    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        attributeGroup = new AttributeGroupDecl(config, null);
    }

    /** Set the content variety: 1 empty, 2 element-only, 3 mixed, 4 simple */
    public void setVariety(int variety) {
        this.variety = variety;
    }

    /** Get the content variety: 1 empty, 2 element-only, 3 mixed, 4 simple */
    public int getVariety() {
        return variety;
    }

    /** Set the particle holding the content model */
    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /** Get the particle holding the content model, or null */
    public Particle getParticle() {
        return particle;
    }

    /** Get the attribute uses and wildcard of this type */
    public AttributeGroupDecl getAttributeGroup() {
        return attributeGroup;
    }

    /** Say whether the type is abstract */
    public void setAbstract(boolean abstractType) {
        this.abstractType = abstractType;
    }

    /** Ask whether the type is abstract */
    public boolean isAbstract() {
        return abstractType;
    }

    /** Get the XSD version (10 or 11) of the schema that defined the type */
    public int getLanguageVersion() {
        return languageVersion;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isSimpleContent() {
        return variety == 4;
    }

    public SimpleType getSimpleContentType() throws MissingComponentException {
        if (variety != 4) {
            return null;
        }
        SchemaType base = getBaseType();
        return base instanceof SimpleType ? (SimpleType) base : ((ComplexType) base).getSimpleContentType();
    }

    public boolean isIdType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdRefType();
    }

    /** Get the type of the element particle with a given name in the content model, or null */
    public SchemaType getContextDeterminedTypeForElement(StructuredQName name) {
        try {
            ElementDecl decl = findElementDeclaration(particle, name);
            return decl == null ? null : decl.getType();
        } catch (MissingComponentException e) {
            return null;
        }
    }

    /** Find the declaration of the element particle with a given name in a content model, or null */
    public static ElementDecl findElementDeclaration(Particle p, StructuredQName name) {
        Object term = p == null ? null : p.getTerm();
        if (term instanceof ElementDecl && ((ElementDecl) term).getComponentName().equals(name)) {
            return (ElementDecl) term;
        } else if (term instanceof ModelGroup) {
            for (Particle q : ((ModelGroup) term).getParticles()) {
                ElementDecl decl = findElementDeclaration(q, name);
                if (decl != null) {
                    return decl;
                }
            }
        }
        return null;
    }

    /** Check that a complex type derives from a type by methods not blocked (restriction 1, extension 2) */
    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        for (SchemaType t = derived; t != null; t = t.getBaseType()) {
            if (t.isSameType(base)) {
                return;
            }
            if (t instanceof UserDefinedType && (((UserDefinedType) t).getDerivationMethod() & block) != 0) {
                throw new SchemaException("Type " + derived.getDescription() + " derives from "
                        + base.getDescription() + " by a blocked method");
            }
        }
        throw new SchemaException("Type " + derived.getDescription() + " is not derived from " + base.getDescription());
    }

    /** Resolve the base type, attribute and content references, and merge in those of the base */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        if (getBaseTypeReference() != null) {
            SchemaType base = PreparedSchema.validateReference(getBaseTypeReference(), compiler, false);
            ok = base != null && (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent) base).fixup(compiler));
            if (ok && base instanceof UserComplexType) {
                UserComplexType b = (UserComplexType) base;
                attributeGroup.addAttributeGroup(b.attributeGroup);
                if (getDerivationMethod() == 2 && b.particle != null) {
                    ModelGroup seq = new ModelGroup(getConfiguration(), "sequence");
                    seq.addParticle(b.particle);
                    if (particle != null) {
                        seq.addParticle(particle);
                    }
                    particle = new Particle();
                    particle.setTerm(seq);
                    variety = Math.max(variety, b.variety);
                }
            }
            if (ok && getDerivationMethod() == 2 && base instanceof UserDefinedType) {
                ((UserDefinedType) base).registerExtensionType(this);
            }
        }
        ok &= attributeGroup.fixup(compiler) && (particle == null || particle.fixup(compiler));
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /** Check the derivation, the attributes and the content model */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() != 0) {
            return getValidationStatus() != 4;
        }
        setValidationStatus(2);
        languageVersion = compiler.getLanguageVersion();
        boolean ok = fixup(compiler);
        if (ok) {
            SchemaType base = getBaseType();
            if (base instanceof UserDefinedType && !((UserDefinedType) base).allowsDerivation(getDerivationMethod())) {
                compiler.error("Type " + base.getDescription() + " does not allow derivation of " + getDescription(), this);
                ok = false;
            }
            ok &= (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent) base).validate(compiler))
                    & attributeGroup.validate(compiler)
                    & (particle == null || !(particle.getTerm() instanceof UserSchemaComponent)
                    || ((UserSchemaComponent) particle.getTerm()).validate(compiler));
        }
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    /** Test whether the content model is a valid restriction of another type's: null if so, else the reason */
    public String isSubsumedBy(UserComplexType other, SchemaCompiler compiler) {
        throw new UnsupportedOperationException("isSubsumedBy");
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("complexType");
        serializer.emitTypeHeader(this);
        serializer.emitAttribute("variety", VARIETIES[variety]);
        serializer.emitAttribute("abstract", "" + abstractType);
        if (variety == 4) {
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        attributeGroup.serialize(serializer);
        if (particle != null) {
            particle.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            return key.equals("class") ? new StringValue("Complex Type Definition")
                    : key.equals("variety") ? new StringValue(VARIETIES[variety])
                    : typeProperty(this, key);
        }, COMPONENT_FUNCTION_TYPE);
    }
}
