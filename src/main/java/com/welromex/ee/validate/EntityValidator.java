package com.welromex.ee.validate;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Checks that the value of each attribute typed xs:ENTITY names an unparsed entity declared in
 * the document
 */
public class EntityValidator extends ProxyReceiver {

    private ValidationContext validationContext;
    private final Set<String> entities = new HashSet<String>();

    /**
     * Create a validator passing events to a receiver
     */
    public EntityValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the validation context, to which errors are reported
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Note the name of an unparsed entity declared in the document, then pass it on
     */
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        // An entity is known only if its declaration arrived before the attribute that names it.
        entities.add(name);
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }

    /**
     * Report an xs:ENTITY value that names no declared unparsed entity, then pass the event on
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        String v = Whitespace.trim(value.toString());
        // List types skip this check.
        if (!type.isListType() && type.getBuiltInBaseType().getFingerprint() == 563 && !entities.contains(v)) {
            validationContext.reportValidationError(new ValidationFailure("No unparsed entity named "
                    + Err.wrap(v, Err.VALUE) + " is declared"), location);
        }
        // The attribute is passed on whether or not an error was reported.
        nextReceiver.attribute(name, type, value, location, properties);
    }
}
