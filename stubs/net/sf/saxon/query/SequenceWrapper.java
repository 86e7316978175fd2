// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Attributes and atomic values at the top level are not wrapped here, whereas Saxon's
 * SequenceWrapper wraps them in attribute and atomic-value elements.
 */
public class SequenceWrapper extends ProxyReceiver {

    private int level = 0;

    public SequenceWrapper(Receiver destination) {
        super(destination);
    }

    private void startWrapper(String local) throws XPathException {
        // Wrapper elements use prefix w in the namespace shown, while Saxon's SequenceWrapper uses
        // a result prefix in its own xquery-results namespace.
        nextReceiver.startElement(new FingerprintedQName("w", "http://saxon.sf.net/", local), Untyped.getInstance(), null, 0);
        nextReceiver.startContent();
    }

    public void open() throws XPathException {
        nextReceiver.open();
        nextReceiver.startDocument(0);
        startWrapper("sequence");
    }

    public void startDocument(int properties) throws XPathException {
        if (level++ == 0) {
            startWrapper("document");
        }
    }

    public void endDocument() throws XPathException {
        if (--level == 0) {
            nextReceiver.endElement();
        }
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        if (level++ == 0) {
            startWrapper("element");
        }
        nextReceiver.startElement(name, type, location, properties);
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        endDocument();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (level == 0) {
            startWrapper("text");
        }
        nextReceiver.characters(chars, location, properties);
        if (level == 0) {
            nextReceiver.endElement();
        }
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (level == 0) {
            startWrapper("comment");
        }
        nextReceiver.comment(content, location, properties);
        if (level == 0) {
            nextReceiver.endElement();
        }
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if (level == 0) {
            startWrapper("processing-instruction");
        }
        nextReceiver.processingInstruction(target, data, location, properties);
        if (level == 0) {
            nextReceiver.endElement();
        }
    }

    public void close() throws XPathException {
        nextReceiver.endElement();
        nextReceiver.endDocument();
        nextReceiver.close();
    }
}
