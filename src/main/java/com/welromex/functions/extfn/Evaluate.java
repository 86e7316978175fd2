package com.welromex.functions.extfn;

/**
 * The former expression-preparing extension function. Only its prepared expression remains, which
 * index() recognises in its second argument to tell of the changed interface.
 */
public class Evaluate {

    /**
     * An XPath expression prepared by the former interface, passed around in an ObjectValue.
     */
    public static class PreparedExpression {
    }
}
