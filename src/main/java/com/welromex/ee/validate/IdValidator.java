package com.welromex.ee.validate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Checks that the values of attributes typed xs:ID are unique in the document, and that each
 * xs:IDREF(S) value names one of them
 */
public class IdValidator extends ProxyReceiver {

    private ValidationContext validationContext;
    private final Set<String> ids = new HashSet<String>();
    /**
     * Keeps only the first location of each IDREF value. The linked map makes endDocument report
     * errors in first-seen order.
     */
    private final Map<String, Location> idrefs = new LinkedHashMap<String, Location>();

    /**
     * Create a validator passing events to a receiver
     */
    public IdValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the validation context, to which errors are reported
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Report a repeated ID value and note the IDREF values, then pass the event on
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        try {
            String v = Whitespace.trim(value.toString());
            // Set.add returns false for a value already seen, which is what marks a repeated ID.
            if (type.isIdType() && !ids.add(v)) {
                report("The ID value " + Err.wrap(v, Err.VALUE) + " is not unique", location);
            } else if (type.isIdRefType()) {
                // IDREFS values are split on runs of whitespace and each token is recorded.
                for (String ref : v.split("\\s+")) {
                    idrefs.putIfAbsent(ref, location);
                }
            }
        } catch (MissingComponentException e) {
            report(e.getMessage(), location);
        }
        nextReceiver.attribute(name, type, value, location, properties);
    }

    /**
     * Report each IDREF with no matching ID, then pass the event on
     */
    public void endDocument() throws XPathException {
        // The check waits until the end of the document, because an IDREF may come before the ID
        // it names.
        for (Map.Entry<String, Location> e : idrefs.entrySet()) {
            if (!ids.contains(e.getKey())) {
                report("There is no ID matching the IDREF value " + Err.wrap(e.getKey(), Err.VALUE), e.getValue());
            }
        }
        nextReceiver.endDocument();
    }

    private void report(String message, Location location) throws XPathException {
        ValidationFailure f = new ValidationFailure(message);
        f.setConstraintReference(1, "cvc-id", "1");
        validationContext.reportValidationError(f, location);
    }
}
