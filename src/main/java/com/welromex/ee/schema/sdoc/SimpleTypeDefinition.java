package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.UserSimpleType;

import net.sf.saxon.type.SimpleType;

/**
 * Placeholder for an xs:simpleType derived by restriction, read from a schema document before its
 * base type is known, which the type checks unwrap to the type it defines. The schema compiler here
 * finds each type's variety before building it, so it makes no placeholder of its own.
 */
public abstract class SimpleTypeDefinition extends UserSimpleType {

    /**
     * Get the type that this definition defines
     */
    public abstract SimpleType getSimpleType();
}
