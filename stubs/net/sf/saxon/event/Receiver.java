// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Does not extend javax.xml.transform.Result, as Saxon's Receiver does.
 */
public interface Receiver {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException;

    void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException;

    void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException;

    void startContent() throws XPathException;

    void endElement() throws XPathException;

    void characters(CharSequence chars, Location location, int properties) throws XPathException;

    void comment(CharSequence content, Location location, int properties) throws XPathException;

    void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException;

    void close() throws XPathException;

    /**
     * This default drops the entity; Saxon's interface makes implementers define it.
     */
    default void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
    }
}
