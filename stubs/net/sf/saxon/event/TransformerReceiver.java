// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public class TransformerReceiver extends SequenceReceiver {

    private final Controller controller;
    private String systemId;
    private Receiver destination;

    public TransformerReceiver(Controller controller) {
        this.controller = controller;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setDestination(Receiver destination) {
        this.destination = destination;
    }

    private boolean copiesNodes() {
        return ((PreparedStylesheet) controller.getExecutable()).isShallowCopy();
    }

    public void open() throws XPathException {
        destination.open();
    }

    public void startDocument() throws XPathException {
        destination.startDocument();
    }

    public void endDocument() throws XPathException {
        destination.endDocument();
    }

    public void startElement(NodeName name, List<AttributeInfo> attributes) throws XPathException {
        if (copiesNodes()) {
            destination.startElement(name, attributes);
        }
    }

    public void endElement() throws XPathException {
        if (copiesNodes()) {
            destination.endElement();
        }
    }

    public void characters(CharSequence chars) throws XPathException {
        destination.characters(chars);
    }

    public void comment(CharSequence content) throws XPathException {
        if (copiesNodes()) {
            destination.comment(content);
        }
    }

    public void processingInstruction(String target, CharSequence data) throws XPathException {
        if (copiesNodes()) {
            destination.processingInstruction(target, data);
        }
    }

    public void close() throws XPathException {
        destination.close();
    }
}
