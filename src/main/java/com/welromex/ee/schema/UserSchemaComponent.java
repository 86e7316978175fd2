package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;

/**
 * A schema component compiled from a schema document: fixed up (references resolved), then
 * validated against the constraints on schemas
 */
public interface UserSchemaComponent {

    /**
     * Resolve the references of this component; false if one cannot be resolved
     */
    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check the component, reporting errors to the compiler; false if it is invalid
     */
    boolean validate(SchemaCompiler compiler) throws SchemaException;
}
