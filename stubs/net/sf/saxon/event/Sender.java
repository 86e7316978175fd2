// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Turns a source into Receiver events with a SAX parser or a tree walk; unlike Saxon's Sender, it
 * uses no ParseOptions setting other than the XMLReader.
 */
public class Sender {

    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        receiver.open();
        if (source instanceof NodeInfo) {
            copy((NodeInfo) source, receiver);
        } else {
            InputSource input = SAXSource.sourceToInputSource(source);
            if (input == null) {
                throw new XPathException("Cannot read a source of " + source.getClass());
            }
            try {
                XMLReader reader = options == null ? null : options.getXMLReader();
                if (reader == null && source instanceof SAXSource) {
                    reader = ((SAXSource) source).getXMLReader();
                }
                if (reader == null) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    reader = factory.newSAXParser().getXMLReader();
                }
                Handler handler = new Handler(receiver);
                reader.setContentHandler(handler);
                try {
                    reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
                } catch (SAXException e) {
                    // the reader reports no comments
                }
                reader.parse(input);
            } catch (SAXException e) {
                if (e.getException() instanceof XPathException) {
                    throw (XPathException) e.getException();
                }
                throw new XPathException("Error parsing " + input.getSystemId() + ": " + e.getMessage());
            } catch (IOException | ParserConfigurationException e) {
                throw new XPathException(e);
            }
        }
        receiver.close();
    }

    /**
     * Sends no namespace events for the node's in-scope namespaces, unlike Saxon's copy, so
     * declarations not used in a name are lost; a namespace node falls to the default branch and
     * throws the attribute error.
     */
    static void copy(NodeInfo node, Receiver out) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                out.startDocument(0);
                copyChildren(node, out);
                out.endDocument();
                break;
            case Type.ELEMENT:
                out.startElement(nameOf(node), Untyped.getInstance(), null, 0);
                AxisIterator it = node.iterateAxis(AxisInfo.ATTRIBUTE);
                for (NodeInfo att = it.next(); att != null; att = it.next()) {
                    out.attribute(nameOf(att), BuiltInAtomicType.UNTYPED_ATOMIC, att.getStringValue(), null, 0);
                }
                out.startContent();
                copyChildren(node, out);
                out.endElement();
                break;
            case Type.TEXT:
                out.characters(node.getStringValue(), null, 0);
                break;
            case Type.COMMENT:
                out.comment(node.getStringValue(), null, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(node.getLocalPart(), node.getStringValue(), null, 0);
                break;
            default:
                throw new XPathException("Cannot serialize a free-standing attribute node", "SENR0001");
        }
    }

    private static void copyChildren(NodeInfo node, Receiver out) throws XPathException {
        AxisIterator it = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child = it.next(); child != null; child = it.next()) {
            copy(child, out);
        }
    }

    private static FingerprintedQName nameOf(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }

    private static FingerprintedQName nameOf(String uri, String local, String qName) {
        int colon = qName.indexOf(':');
        return new FingerprintedQName(colon < 0 ? "" : qName.substring(0, colon), uri,
                local == null || local.isEmpty() ? qName.substring(colon + 1) : local);
    }

    private interface Event {
        void run() throws XPathException;
    }

    /**
     * Every event passes a null location, where Saxon's content handler reports the parser's line
     * numbers.
     */
    private static class Handler extends DefaultHandler2 {

        private final Receiver out;
        private final List<NamespaceBinding> bindings = new ArrayList<NamespaceBinding>();

        Handler(Receiver out) {
            this.out = out;
        }

        private void pass(Event event) throws SAXException {
            try {
                event.run();
            } catch (XPathException e) {
                throw new SAXException(e);
            }
        }

        public void startDocument() throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.startDocument(0);
                }
            });
        }

        public void endDocument() throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.endDocument();
                }
            });
        }

        public void startPrefixMapping(String prefix, String uri) {
            bindings.add(new NamespaceBinding(prefix, uri));
        }

        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.startElement(nameOf(uri, local, qName), Untyped.getInstance(), null, 0);
                    for (NamespaceBinding b : bindings) {
                        out.namespace(b, 0);
                    }
                    bindings.clear();
                    for (int i = 0; i < atts.getLength(); i++) {
                        String q = atts.getQName(i);
                        if (!q.equals("xmlns") && !q.startsWith("xmlns:")) {
                            out.attribute(nameOf(atts.getURI(i), atts.getLocalName(i), q),
                                    BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), null, 0);
                        }
                    }
                    out.startContent();
                }
            });
        }

        public void endElement(String uri, String local, String qName) throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.endElement();
                }
            });
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.characters(new String(ch, start, length), null, 0);
                }
            });
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.processingInstruction(target, data, null, 0);
                }
            });
        }

        /**
         * Comments inside the DTD are passed on too, since startDTD is not tracked; Saxon's
         * handler drops them.
         */
        public void comment(char[] ch, int start, int length) throws SAXException {
            pass(new Event() {
                public void run() throws XPathException {
                    out.comment(new String(ch, start, length), null, 0);
                }
            });
        }
    }
}
