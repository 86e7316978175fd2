// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * The engine's TransformerReceiver builds its input into a tree and runs the transformation when
 * the document ends. This stub runs no transformation. It passes open, close, document events and
 * text straight to the destination. It passes element, namespace, attribute, comment and
 * processing-instruction events only while the stylesheet's isShallowCopy is true.
 */
public class TransformerReceiver extends SequenceReceiver {

    private final Controller controller;
    private Receiver destination;

    public TransformerReceiver(Controller controller) {
        this.controller = controller;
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

    public void startDocument(int properties) throws XPathException {
        destination.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        destination.endDocument();
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        if (copiesNodes()) {
            destination.startElement(name, type, location, properties);
        }
    }

    public void namespace(NamespaceBinding binding, int properties) throws XPathException {
        if (copiesNodes()) {
            destination.namespace(binding, properties);
        }
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) throws XPathException {
        if (copiesNodes()) {
            destination.attribute(name, type, value, location, properties);
        }
    }

    public void startContent() throws XPathException {
        if (copiesNodes()) {
            destination.startContent();
        }
    }

    public void endElement() throws XPathException {
        if (copiesNodes()) {
            destination.endElement();
        }
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        destination.characters(chars, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (copiesNodes()) {
            destination.comment(content, location, properties);
        }
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if (copiesNodes()) {
            destination.processingInstruction(target, data, location, properties);
        }
    }

    public void close() throws XPathException {
        destination.close();
    }
}
