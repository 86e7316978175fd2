// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * append is not overridden, so it inherits the throwing append of this stub's SequenceReceiver;
 * the engine's TeeOutputter passes appended items on to both receivers.
 */
public class TeeOutputter extends SequenceReceiver {

    private final Receiver seq1;
    private final Receiver seq2;

    public TeeOutputter(Receiver seq1, Receiver seq2) {
        this.seq1 = seq1;
        this.seq2 = seq2;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        if (pipelineConfiguration != pipe) {
            pipelineConfiguration = pipe;
            seq1.setPipelineConfiguration(pipe);
            seq2.setPipelineConfiguration(pipe);
        }
    }

    public void open() throws XPathException {
        seq1.open();
        seq2.open();
    }

    public void startDocument(int properties) throws XPathException {
        seq1.startDocument(properties);
        seq2.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        seq1.endDocument();
        seq2.endDocument();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        seq1.startElement(elemName, typeCode, location, properties);
        seq2.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        seq1.namespace(namespaceBinding, properties);
        seq2.namespace(namespaceBinding, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        seq1.attribute(attName, typeCode, value, location, properties);
        seq2.attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        seq1.startContent();
        seq2.startContent();
    }

    public void endElement() throws XPathException {
        seq1.endElement();
        seq2.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        seq1.characters(chars, location, properties);
        seq2.characters(chars, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        seq1.comment(content, location, properties);
        seq2.comment(content, location, properties);
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        seq1.processingInstruction(target, data, location, properties);
        seq2.processingInstruction(target, data, location, properties);
    }

    public void close() throws XPathException {
        seq1.close();
        seq2.close();
    }
}
