package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Before an element reaches the validation stack, finds the type named by its xsi:type attribute
 * (in the start tag buffer) and records it in the validation context
 */
public class XSIAttributeHandler extends ProxyReceiver {

    private ValidationContext validationContext;

    /**
     * Create a handler passing events to the validation stack
     */
    public XSIAttributeHandler(ValidationStack next) {
        super(next);
        setPipelineConfiguration(next.getPipelineConfiguration());
    }

    /**
     * Set the validation context, which receives the xsi:type found
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Record the type named by the element's xsi:type (null if none), reporting an unknown type
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        StartTagBufferEE buffer = validationContext.getStartTagBuffer();
        // Attributes arrive as events after startElement, so xsi:type is read from the buffer that
        // holds the whole start tag.
        String xsiType = buffer.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "type");
        SchemaType t = null;
        if (xsiType != null) {
            String lexical = xsiType.trim();
            int colon = lexical.indexOf(':');
            // With no colon, colon is -1, so the prefix is "" and substring(0) keeps the whole
            // name. For example, "xs:integer" gives prefix "xs" and local name "integer".
            String uri = buffer.getURIForPrefix(colon < 0 ? "" : lexical.substring(0, colon), true);
            t = uri == null ? null : getPipelineConfiguration().getConfiguration()
                    .getSchemaType(new StructuredQName("", uri, lexical.substring(colon + 1)));
            // An unbound prefix and an unknown type both give this error, and t stays null.
            if (t == null) {
                ValidationFailure f = new ValidationFailure("Unknown type " + Err.wrap(lexical) + " in xsi:type");
                f.setConstraintReference(1, "cvc-elt", "4.2");
                validationContext.reportValidationError(f, location);
            }
        }
        // Also set when null, so a previous element's xsi:type never carries over to this one.
        validationContext.setXSIType(t);
        nextReceiver.startElement(name, type, location, properties);
    }
}
