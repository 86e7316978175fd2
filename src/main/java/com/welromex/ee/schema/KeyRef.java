package com.welromex.ee.schema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:keyref constraint: the field values of the selected nodes must match those of a key or
 * unique constraint, which is referred to by name
 */
public class KeyRef extends IdentityConstraint {

    private StructuredQName refer;
    /**
     * Set by fixup or on the first getTarget call, then reused.
     */
    private IdentityConstraint target;

    /**
     * Set the name of the referenced key or unique constraint
     */
    public void setRefer(StructuredQName refer) {
        this.refer = refer;
    }

    /**
     * Get the referenced key or unique constraint, resolving it against the super-schema if need be
     */
    public IdentityConstraint getTarget() throws MissingComponentException {
        if (target == null) {
            target = getConfiguration().getSuperSchema().getIdentityConstraint(refer);
            if (target == null) {
                throw new MissingComponentException("Identity constraint " + refer.getClarkName() + " is not defined");
            }
        }
        return target;
    }

    /**
     * Resolve the referenced constraint, which must be a key or unique with as many fields
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The schema being compiled is searched first, then the super-schema.
        if (target == null && compiler.getSchema() != null) {
            target = compiler.getSchema().getIdentityConstraint(refer);
        }
        if (target == null && getConfiguration().getSuperSchema().getIdentityConstraint(refer) == null) {
            compiler.error("The keyref refers to an unknown key " + Err.wrap(refer.getDisplayName()), this);
            return false;
        }
        // A keyref target is rejected. A keyref with two fields that refers to a key with one
        // field also fails.
        if (getTarget() instanceof KeyRef || getTarget().getFields().size() != getFields().size()) {
            compiler.error("The keyref must refer to a key or unique constraint with the same number of fields", this);
            return false;
        }
        // The base fixup runs only after the referenced constraint has been checked.
        return super.fixup(compiler);
    }
}
