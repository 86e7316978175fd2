// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver(Receiver nextReceiver) {
        this.nextReceiver = nextReceiver;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        if (pipelineConfiguration != pipe) {
            pipelineConfiguration = pipe;
            nextReceiver.setPipelineConfiguration(pipe);
        }
    }

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        nextReceiver.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        nextReceiver.namespace(namespaceBinding, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        nextReceiver.attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        nextReceiver.characters(chars, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        nextReceiver.comment(content, location, properties);
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        nextReceiver.processingInstruction(target, data, location, properties);
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        nextReceiver.setUnparsedEntity(name, systemID, publicID);
    }
}
