package com.welromex.ee.stream;

/**
 * The posture of an expression's result relative to the streamed input document, as the
 * streamability rules classify it.
 */

public enum Posture {

    /**
     * The result contains no nodes of the streamed document (atomic values, or copies of nodes).
     */

    GROUNDED,

    /**
     * The result contains streamed nodes reached by climbing: ancestors of the context node, or
     * attributes and namespaces of it or of its ancestors.
     */

    CLIMBING,

    /**
     * The result is a sequence of streamed nodes in document order, none of which contains another
     * (for example the children of the context node).
     */

    STRIDING,

    /**
     * The result is a sequence of streamed nodes in document order that may contain one another
     * (for example the descendants of the context node).
     */

    CRAWLING,

    /**
     * The result may contain streamed nodes reached in any way: the expression is not streamable.
     */

    ROAMING
}
