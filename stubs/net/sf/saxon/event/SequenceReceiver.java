// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void append(Item item) throws XPathException {
        throw new UnsupportedOperationException("append() of " + getClass().getName());
    }

    /**
     * Every event method from here to close has an empty body, so a subclass that does not
     * override one drops that event without error; in the engine's SequenceReceiver these methods
     * are abstract and each subclass must supply them.
     */
    public void open() throws XPathException {
    }

    public void startDocument(int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
    }

    public void startContent() throws XPathException {
    }

    public void endElement() throws XPathException {
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
    }

    public void close() throws XPathException {
    }

    /**
     * The system identifier is discarded in this stub, whereas the engine's SequenceReceiver
     * stores it so that getSystemId can return it.
     */
    public void setSystemId(String systemId) {
    }

    public boolean usesTypeAnnotations() {
        return false;
    }
}
