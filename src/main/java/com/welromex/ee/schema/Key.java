package com.welromex.ee.schema;

/**
 * An xs:key constraint: the field values of the selected nodes must be present and unique
 */
public class Key extends IdentityConstraint {
}
