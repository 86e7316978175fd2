// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.List;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver(Receiver nextReceiver) {
        this.nextReceiver = nextReceiver;
    }

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void startDocument() throws XPathException {
        nextReceiver.startDocument();
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void startElement(NodeName name, List<AttributeInfo> attributes) throws XPathException {
        nextReceiver.startElement(name, attributes);
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars) throws XPathException {
        nextReceiver.characters(chars);
    }

    public void comment(CharSequence content) throws XPathException {
        nextReceiver.comment(content);
    }

    public void processingInstruction(String target, CharSequence data) throws XPathException {
        nextReceiver.processingInstruction(target, data);
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }
}
