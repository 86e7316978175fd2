package com.welromex.ee.validate;

import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;

/**
 * Buffers each start tag with its namespaces and attributes until its content starts, so that
 * xsi:type is known before the element is validated; it also resolves the prefixes in scope
 */
public class StartTagBufferEE extends StartTagBuffer {

    /**
     * Create a buffer passing events to the xsi attribute handler
     */
    public StartTagBufferEE(XSIAttributeHandler next) {
        // It sits at the head of the pipeline and feeds the handler that reads xsi attributes.
        super(next);
    }

    /**
     * Note an inheritable attribute (XSD 1.1); only type alternatives use these, and they are not read
     */
    public void notifyInheritableAttribute(NodeName name, String value, Location location, int properties) {
    }
}
