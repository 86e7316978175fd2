package com.welromex.ee.schema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * A particle of a content model: a term (an element declaration, a model group or a wildcard)
 * with its minOccurs and maxOccurs (-1 for unbounded). A reference to a global element is held by
 * name until fixup resolves it.
 */
public class Particle {

    /**
     * Before fixup this may be the StructuredQName of a global element. Fixup replaces it with the
     * declaration.
     */
    private Object term;
    private int minOccurs = 1;
    private int maxOccurs = 1;

    /**
     * Set the term: an ElementDecl, a ModelGroup, a Wildcard, or the StructuredQName of a global element
     */
    public void setTerm(Object term) {
        this.term = term;
    }

    /**
     * Get the term: an ElementDecl, a ModelGroup or a Wildcard once fixed up
     */
    public Object getTerm() {
        return term;
    }

    /**
     * Set the occurrence limits (max -1 for unbounded)
     */
    public void setOccurrences(int min, int max) {
        minOccurs = min;
        maxOccurs = max;
    }

    /**
     * Get minOccurs
     */
    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Get maxOccurs, -1 for unbounded
     */
    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Ask whether the particle can match an empty sequence of elements
     */
    public boolean isEmptiable() throws MissingComponentException {
        // minOccurs 0 is enough. Otherwise only a model group term can match nothing; an element
        // or wildcard term with minOccurs 1 or more never does.
        return minOccurs == 0 || (term instanceof ModelGroup && ((ModelGroup) term).isEmptiable());
    }

    /**
     * Resolve a reference to a global element, and fix up a nested model group
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (term instanceof StructuredQName) {
            StructuredQName name = (StructuredQName) term;
            // The schema being compiled is searched first, then the components already loaded into
            // the configuration.
            Object decl = compiler.getSchema() == null ? null : compiler.getSchema().getElementDecl(name);
            if (decl == null) {
                decl = compiler.getConfiguration().getElementDeclaration(name);
            }
            if (decl == null) {
                compiler.error("Unknown element " + Err.wrap(name.getDisplayName(), Err.ELEMENT), null);
                // The term is left as the name, and false marks the fixup as failed.
                return false;
            }
            term = decl;
        }
        // Terms that are not user components have nothing to fix and count as success.
        return !(term instanceof UserSchemaComponent) || ((UserSchemaComponent) term).fixup(compiler);
    }

    /**
     * Write the particle, with its term, to the serializer
     */
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("particle");
        serializer.emitAttribute("minOccurs", "" + minOccurs);
        // maxOccurs -1 is written as "unbounded". For example, (0, -1) is written as minOccurs
        // "0", maxOccurs "unbounded".
        serializer.emitAttribute("maxOccurs", maxOccurs < 0 ? "unbounded" : "" + maxOccurs);
        // Global elements and named groups are written as references by id. Local elements, inline
        // groups and wildcards are written in full.
        if (term instanceof ElementDecl && ((ElementDecl) term).isGlobal()
                || term instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(term, false));
        } else if (term instanceof Wildcard) {
            ((Wildcard) term).serialize(serializer);
        } else {
            ((SerializableSchemaComponent) term).serialize(serializer);
        }
        serializer.endElement();
    }
}
