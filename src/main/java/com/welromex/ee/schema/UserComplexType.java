package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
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

    /**
     * Indexed by variety; index 0 is unused.
     */
    static final String[] VARIETIES = {"", "empty", "element-only", "mixed", "simple"};

    /**
     * Content is empty until a variety is set.
     */
    private int variety = 1;
    private Particle particle;
    private AttributeGroupDecl attributeGroup;
    private boolean abstractType;
    /**
     * Stays 10 until validate records the compiler's version.
     */
    private int languageVersion = 10;

    /**
     * Create a complex type at a location in a schema document
     */
    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        // Each type starts with its own empty attribute group; fixup merges in the base's.
        attributeGroup = new AttributeGroupDecl(config, null);
    }

    /**
     * Set the content variety: 1 empty, 2 element-only, 3 mixed, 4 simple
     */
    public void setVariety(int variety) {
        this.variety = variety;
    }

    /**
     * Get the content variety: 1 empty, 2 element-only, 3 mixed, 4 simple
     */
    public int getVariety() {
        return variety;
    }

    /**
     * Set the particle holding the content model
     */
    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Get the particle holding the content model, or null
     */
    public Particle getParticle() {
        return particle;
    }

    /**
     * Get the attribute uses and wildcard of this type
     */
    public AttributeGroupDecl getAttributeGroup() {
        return attributeGroup;
    }

    /**
     * Say whether the type is abstract
     */
    public void setAbstract(boolean abstractType) {
        this.abstractType = abstractType;
    }

    /**
     * Ask whether the type is abstract
     */
    public boolean isAbstract() {
        return abstractType;
    }

    /**
     * Get the XSD version (10 or 11) of the schema that defined the type
     */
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
        // Walks up through complex bases with simple content until a simple type is reached.
        return base instanceof SimpleType ? (SimpleType) base : ((ComplexType) base).getSimpleContentType();
    }

    public boolean isIdType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return isSimpleContent() && getSimpleContentType().isIdRefType();
    }

    /**
     * Get the type of the element particle with a given name in the content model, or null
     */
    public SchemaType getContextDeterminedTypeForElement(StructuredQName name) {
        try {
            ElementDecl decl = findElementDeclaration(particle, name);
            return decl == null ? null : decl.getType();
        } catch (MissingComponentException e) {
            return null;
        }
    }

    /**
     * Find the declaration of the element particle with a given name in a content model, or null
     */
    public static ElementDecl findElementDeclaration(Particle p, StructuredQName name) {
        // Depth-first in content-model order; the first element with the name wins, and wildcards
        // never match.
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

    /**
     * Check that a complex type derives from a type by methods not blocked (restriction 1, extension 2)
     */
    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        // Block bits: 1 restriction, 2 extension. Each step's own method is checked before moving
        // to its base, so with block 1, a type extending T that restricts the base fails at T.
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

    /**
     * Resolve the base type, attribute and content references, and merge in those of the base
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 2 returns true, so a cycle of base or content references ends here instead of
        // recursing.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        if (getBaseTypeReference() != null) {
            SchemaType base = PreparedSchema.validateReference(getBaseTypeReference(), compiler, false);
            // The base is fixed up first, so what is copied from it already includes what it took
            // from its own base.
            ok = base != null && (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent) base).fixup(compiler));
            if (ok && base instanceof UserComplexType) {
                UserComplexType b = (UserComplexType) base;
                attributeGroup.addAttributeGroup(b.attributeGroup);
                // Extended content is the sequence of the base's particle then this type's, and
                // the variety is the larger: a mixed base (3) extended with element-only content
                // (2) stays mixed.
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
            // A type registers with its base only when its base reference resolved and fixed up.
            if (ok && getDerivationMethod() == 2 && base instanceof UserDefinedType) {
                ((UserDefinedType) base).registerExtensionType(this);
            }
        }
        // The attribute group is always fixed up, even after a failed base; the particle is
        // skipped if the attribute group fails.
        ok &= attributeGroup.fixup(compiler) && (particle == null || particle.fixup(compiler));
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Check the derivation, the attributes and the content model
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() != 0) {
            return getValidationStatus() != 4;
        }
        setValidationStatus(2);
        languageVersion = compiler.getLanguageVersion();
        // Fixup runs before validation; if it already ran, its stored result is returned.
        boolean ok = fixup(compiler);
        if (ok) {
            SchemaType base = getBaseType();
            if (base instanceof UserDefinedType && !((UserDefinedType) base).allowsDerivation(getDerivationMethod())) {
                compiler.error("Type " + base.getDescription() + " does not allow derivation of " + getDescription(), this);
                ok = false;
            }
            // & rather than && makes all three checks run, so each reports its errors even after
            // another fails.
            ok &= (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent) base).validate(compiler))
                    & attributeGroup.validate(compiler)
                    & (particle == null || !(particle.getTerm() instanceof UserSchemaComponent)
                    || ((UserSchemaComponent) particle.getTerm()).validate(compiler));
        }
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Test whether the content model is a valid restriction of another type's: null if so, else the
     * reason. This is the smallest working form of the particle restriction rules: occurrence
     * ranges must lie within the base's; an element restricts an element of the same name whose
     * type its type derives from, or a wildcard that allows its name; the particles of a sequence
     * or all group restrict those of the base in order, leaving out only emptiable ones; each
     * particle restricting a choice restricts one of its particles (the occurrences of a sequence
     * restricting a choice are not summed). Groups and wildcards are not compared with a wildcard.
     */
    public String isSubsumedBy(UserComplexType other, SchemaCompiler compiler) {
        try {
            // A missing component's message becomes the reason.
            return restricts(particle, other.particle);
        } catch (MissingComponentException e) {
            return e.getMessage();
        }
    }

    private String restricts(Particle r, Particle b) throws MissingComponentException {
        r = unwrap(r);
        b = unwrap(b);
        if (r == null || b == null) {
            // Both absent is a valid restriction; a missing restriction particle is valid only if
            // the base particle is emptiable.
            return b != null && !b.isEmptiable() ? "The base requires content" : r != null ? "The base allows no content" : null;
        }
        Object rt = r.getTerm();
        Object bt = b.getTerm();
        // a particle other than a group restricts a group as a group of its own that occurs once
        boolean wrapped = bt instanceof ModelGroup && !(rt instanceof ModelGroup);
        int min = wrapped ? 1 : r.getMinOccurs();
        int max = wrapped ? 1 : r.getMaxOccurs();
        // A negative maxOccurs is unbounded. Restricting 1..3 with 0..5 fails on the minimum, and
        // with 1..unbounded fails on the maximum.
        if (min < b.getMinOccurs() || b.getMaxOccurs() >= 0 && (max < 0 || max > b.getMaxOccurs())) {
            return "The occurrences " + range(min, max) + " of " + describe(rt) + " are not within "
                    + range(b.getMinOccurs(), b.getMaxOccurs());
        }
        // Against a wildcard only an element is checked, by namespace; a group or wildcard always
        // passes.
        if (bt instanceof Wildcard) {
            return rt instanceof ElementDecl && !((Wildcard) bt).matches(new FingerprintedQName("",
                    ((ElementDecl) rt).getComponentName().getURI(), ""), true, null, null) ? "The base wildcard does not allow " + describe(rt) : null;
        }
        if (bt instanceof ElementDecl) {
            if (!(rt instanceof ElementDecl) || !((ElementDecl) rt).getComponentName().equals(((ElementDecl) bt).getComponentName())) {
                return "The base has " + describe(bt) + " where the restriction has " + describe(rt);
            }
            try {
                // Block 0: any derivation method is accepted.
                getConfiguration().checkTypeDerivationIsOK(((ElementDecl) rt).getType(), ((ElementDecl) bt).getType(), 0);
                return null;
            } catch (SchemaException e) {
                return e.getMessage();
            }
        }
        List<Particle> bs = ((ModelGroup) bt).contentModel;
        String compositor = ((ModelGroup) bt).getCompositorName();
        boolean choice = compositor.equals("choice");
        List<Particle> rs = wrapped ? List.of(r) : ((ModelGroup) rt).contentModel;
        // A choice may restrict only a choice, never a sequence or all group.
        if (!wrapped && ((ModelGroup) rt).getCompositorName().equals("choice") && !choice) {
            return "A choice does not restrict a " + compositor;
        }
        int j = 0;
        for (Particle x : rs) {
            // For a choice the search restarts at 0 for each particle; otherwise it continues
            // after the last match, which keeps the order and skips emptiable base particles.
            for (j = choice ? 0 : j; j < bs.size(); j++) {
                String reason = restricts(x, bs.get(j));
                if (reason == null) {
                    break;
                } else if (!choice && !bs.get(j).isEmptiable()) {
                    return reason;
                }
            }
            // j moves past the matched particle; reaching the end means no match. With three base
            // particles and a match at index 1, the next search starts at 2.
            if (j++ == bs.size()) {
                return "The base content model has no particle for " + describe(x.getTerm());
            }
        }
        // For a sequence or all group, every base particle after the last match must be emptiable.
        for (; !choice && j < bs.size(); j++) {
            if (!bs.get(j).isEmptiable()) {
                return "The restriction leaves out " + describe(bs.get(j).getTerm()) + ", which the base requires";
            }
        }
        return null;
    }

    /**
     * Take the particle of a group holding only that particle in place of the group, if the group occurs once
     */
    private static Particle unwrap(Particle p) {
        // Repeated, so a once-occurring sequence holding only a once-occurring choice of one
        // element unwraps to that element.
        while (p != null && p.getTerm() instanceof ModelGroup && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1
                && ((ModelGroup) p.getTerm()).contentModel.size() == 1) {
            p = ((ModelGroup) p.getTerm()).contentModel.get(0);
        }
        return p;
    }

    private static String range(int min, int max) {
        // range(0, -1) gives "0..unbounded".
        return min + ".." + (max < 0 ? "unbounded" : max);
    }

    private static String describe(Object term) {
        // Any term other than an element or a wildcard is cast to ModelGroup.
        return term instanceof ElementDecl ? "element " + Err.wrap(((ElementDecl) term).getComponentName().getDisplayName(), Err.ELEMENT)
                : term instanceof Wildcard ? "a wildcard" : "a " + ((ModelGroup) term).getCompositorName() + " group";
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("complexType");
        serializer.emitTypeHeader(this);
        // A variety outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        serializer.emitAttribute("variety", VARIETIES[variety]);
        serializer.emitAttribute("abstract", "" + abstractType);
        if (variety == 4) {
            // Referring to a user-defined simple content type queues it for writing at the end
            // unless it is written elsewhere.
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        attributeGroup.serialize(serializer);
        if (particle != null) {
            particle.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                // Only class and variety are specific to complex types; every other key is
                // answered by typeProperty.
                return key.equals("class") ? new StringValue("Complex Type Definition")
                        : key.equals("variety") ? new StringValue(VARIETIES[variety])
                        : typeProperty(UserComplexType.this, key);
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
