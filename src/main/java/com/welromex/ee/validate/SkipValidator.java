package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;

/**
 * Passes events on with no type annotations: skip processing of an element and its content, and
 * the stripping of annotations (validation="strip")
 */
public class SkipValidator extends ContentValidator {

    /**
     * Create a validator passing events to a receiver
     */
    public SkipValidator(Receiver next) {
        super(next);
    }

    /**
     * Give the element no type annotation: xs:untyped
     */
    public SchemaType getAnnotation() {
        // This applies whatever type the element was given.
        return Untyped.getInstance();
    }

    /**
     * Skip a child element too, with this validator
     */
    protected SchemaType startChildElement(NodeName name, Location location) {
        // One instance handles the whole subtree. It keeps no state per element, so sharing it
        // between nested elements is possible.
        childValidator = this;
        return Untyped.getInstance();
    }

    /**
     * Pass the attribute on as xs:untypedAtomic
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        // The incoming type is discarded.
        nextReceiver.attribute(name, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties);
    }
}
