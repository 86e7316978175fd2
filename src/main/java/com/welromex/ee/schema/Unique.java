package com.welromex.ee.schema;

/**
 * An xs:unique constraint: the field values of the selected nodes, where present, must be unique
 */
public class Unique extends IdentityConstraint {
}
