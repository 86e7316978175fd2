package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;

/**
 * A reference to a type by the fingerprint of its name. It is resolved lazily, against the schema
 * being compiled or the configuration's super-schema, and the target is then cached.
 */
public class TypeReference {

    private final int fingerprint;
    private final EnterpriseConfiguration config;
    final Location locator;
    /**
     * Null until resolved; once set, it is never looked up again unless setTarget replaces it.
     */
    private SchemaType target;

    /**
     * Create a reference to the type with a given fingerprint
     */
    public TypeReference(int fingerprint, EnterpriseConfiguration config, Location locator) {
        this.fingerprint = fingerprint;
        this.config = config;
        this.locator = locator;
    }

    /**
     * Get the fingerprint of the referenced type's name
     */
    public int getTargetFingerprint() {
        return fingerprint;
    }

    /**
     * Get the name of the referenced type
     */
    public StructuredQName getTargetComponentName() {
        return config.getNamePool().getStructuredQName(fingerprint);
    }

    /**
     * Set the referenced type, overriding any earlier resolution
     */
    public void setTarget(SchemaType type) {
        target = type;
    }

    /**
     * Ask whether the referenced type has been found
     */
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Try to resolve the reference against the schema being compiled, then the super-schema
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            // A failed lookup leaves the target null, so a later call tries again.
            target = lookup(compiler.getSchema());
        }
    }

    /**
     * Get the referenced type, resolving it against the super-schema if need be
     * @throws MissingComponentException if no type has this name
     */
    public SchemaType getTarget() throws MissingComponentException {
        if (target == null) {
            // With no schema, the lookup tries only built-in types and then the super-schema.
            target = lookup(null);
            if (target == null) {
                StructuredQName name = getTargetComponentName();
                // The type is named in Clark form, or as "#" plus the fingerprint when the name
                // pool has no name; the location is appended as systemId#line.
                throw new MissingComponentException("Type " + (name == null ? "#" + fingerprint : name.getClarkName())
                        + " is not defined" + (locator == null || locator.getSystemId() == null ? "" : " (referenced from "
                        + locator.getSystemId() + "#" + locator.getLineNumber() + ")"));
            }
        }
        return target;
    }

    private SchemaType lookup(PreparedSchema schema) {
        // Built-in types are tried first, so a user schema type with the same name never replaces
        // one.
        SchemaType t = BuiltInType.getSchemaType(fingerprint);
        if (t == null && schema != null) {
            t = schema.getType(getTargetComponentName());
        }
        // A fingerprint with no name in the pool cannot be looked up by name.
        if (t == null && getTargetComponentName() != null) {
            t = config.getSuperSchema().getType(getTargetComponentName());
        }
        return t;
    }
}
