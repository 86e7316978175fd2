// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.List;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public interface Receiver {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    void open() throws XPathException;

    void startDocument() throws XPathException;

    void endDocument() throws XPathException;

    void startElement(NodeName name, List<AttributeInfo> attributes) throws XPathException;

    void endElement() throws XPathException;

    void characters(CharSequence chars) throws XPathException;

    void comment(CharSequence content) throws XPathException;

    void processingInstruction(String target, CharSequence data) throws XPathException;

    void close() throws XPathException;
}
