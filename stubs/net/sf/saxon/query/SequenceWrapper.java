// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.Collections;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public class SequenceWrapper extends SequenceReceiver {

    private final Receiver destination;
    private int level = 0;

    public SequenceWrapper(Receiver destination) {
        this.destination = destination;
    }

    private void startWrapper(String local) throws XPathException {
        destination.startElement(new FingerprintedQName("w", "http://saxon.sf.net/", local), Collections.emptyList());
    }

    public void open() throws XPathException {
        destination.open();
        destination.startDocument();
        startWrapper("sequence");
    }

    public void startDocument() throws XPathException {
        if (level++ == 0) {
            startWrapper("document");
        }
    }

    public void endDocument() throws XPathException {
        if (--level == 0) {
            destination.endElement();
        }
    }

    public void startElement(NodeName name, List<AttributeInfo> attributes) throws XPathException {
        if (level++ == 0) {
            startWrapper("element");
        }
        destination.startElement(name, attributes);
    }

    public void endElement() throws XPathException {
        destination.endElement();
        endDocument();
    }

    public void characters(CharSequence chars) throws XPathException {
        if (level == 0) {
            startWrapper("text");
        }
        destination.characters(chars);
        if (level == 0) {
            destination.endElement();
        }
    }

    public void comment(CharSequence content) throws XPathException {
        if (level == 0) {
            startWrapper("comment");
        }
        destination.comment(content);
        if (level == 0) {
            destination.endElement();
        }
    }

    public void processingInstruction(String target, CharSequence data) throws XPathException {
        if (level == 0) {
            startWrapper("processing-instruction");
        }
        destination.processingInstruction(target, data);
        if (level == 0) {
            destination.endElement();
        }
    }

    public void close() throws XPathException {
        destination.endElement();
        destination.endDocument();
        destination.close();
    }
}
