package com.welromex.ee.bytecode.simtype;

import net.sf.saxon.type.ValidationFailure;

/**
 * Superclass of the classes generated to validate strings against a user-defined atomic type.
 */
public abstract class AtomicTypeValidator {

    /**
     * Validate a string against the type
     * @param value the string
     * @return null if the string is valid, otherwise the failure
     */
    public abstract ValidationFailure validate(CharSequence value);
}
