/*
 * Turns a schema document, given as one of several Source kinds, into a SchemaDocument that wraps
 * a SchemaElement tree. Elements already read are wrapped as they are, tree nodes are copied
 * recursively, and stream or SAX input is parsed by an XMLReader whose events drive TreeBuilder.
 * TreeBuilder tracks the open element and the namespace declarations waiting for the next start
 * tag, so it relies on the SAX order of prefix-mapping, start and end events.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a schema document into a tree of SchemaElements, using the JDK's SAX parser
 */
public class SchemaReader {

    /**
     * Read a schema document from a Source: a SchemaElement already read, a node (an xs:schema element, or a
     * document node holding one) of a tree, a StreamSource or a SAXSource
     * @param source the document
     * @param compiler the schema compiler
     * @param pipe the pipeline configuration
     * @param referrer the document that includes or imports this one, or null
     * @return the document read
     * @throws SchemaException if the document cannot be parsed
     */
    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe,
                                      SchemaDocument referrer) throws SchemaException {
        // A SchemaElement is already a read tree, since it implements Source, so it is wrapped
        // without being parsed again.
        if (source instanceof SchemaElement) {
            return new SchemaDocument((SchemaElement) source);
        }
        if (source instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) source;
            // For a document node the first element child is copied, and the null parent makes
            // copy gather the namespaces in scope from the node's ancestors too.
            return new SchemaDocument(copy(node.getNodeKind() == Type.DOCUMENT ? node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next() : node, null));
        }
        InputSource in;
        XMLReader reader = null;
        if (source instanceof SAXSource) {
            in = ((SAXSource) source).getInputSource();
            reader = ((SAXSource) source).getXMLReader();
        } else if (source instanceof StreamSource) {
            StreamSource ss = (StreamSource) source;
            in = new InputSource(ss.getSystemId());
            // Both streams are carried over; the SAX InputSource prefers the character stream when
            // both are set.
            in.setByteStream(ss.getInputStream());
            in.setCharacterStream(ss.getReader());
        } else {
            throw new SchemaException("Cannot read a schema document from a " + source.getClass().getName());
        }
        // A SAXSource's InputSource may lack a system ID, so the Source's own ID is used;
        // TreeBuilder stamps it on every element.
        if (in.getSystemId() == null) {
            in.setSystemId(source.getSystemId());
        }
        TreeBuilder builder = new TreeBuilder(in.getSystemId());
        try {
            if (reader == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // TreeBuilder reads URIs and local names and relies on startPrefixMapping events,
                // which need a namespace-aware parser.
                factory.setNamespaceAware(true);
                reader = factory.newSAXParser().getXMLReader();
            }
            reader.setContentHandler(builder);
            // As error handler, DefaultHandler ignores warnings and recoverable errors and throws
            // on fatal ones, which ends the parse.
            reader.setErrorHandler(builder);
            reader.parse(in);
        } catch (Exception e) {
            throw new SchemaException("Cannot read schema document " + in.getSystemId() + ": " + e.getMessage());
        }
        return new SchemaDocument(builder.root);
    }

    /**
     * Copy an element of a tree, with its in-scope namespaces (those of its ancestors too, at the top)
     */
    private static SchemaElement copy(NodeInfo node, SchemaElement parent) {
        // Tree nodes give no line or column here, so -1 is recorded for both.
        SchemaElement e = new SchemaElement(parent, node.getURI(), node.getLocalPart(), node.getSystemId(), -1, -1);
        Map<String, String> namespaces = new HashMap<String, String>();
        // Only the top copy (parent null) walks up the ancestors; for children the loop stops
        // after the node itself, because their SchemaElement parent chain already resolves
        // inherited prefixes. putIfAbsent keeps the nearest declaration: if the node binds p to A
        // and its parent binds p to B, p maps to A.
        for (NodeInfo n = node; n != null; n = parent == null ? n.getParent() : null) {
            for (NamespaceBinding b : n.getDeclaredNamespaces(null)) {
                namespaces.putIfAbsent(b.getPrefix(), b.getURI());
            }
        }
        for (Map.Entry<String, String> b : namespaces.entrySet()) {
            e.declareNamespace(b.getKey(), b.getValue());
        }
        AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo a = atts.next(); a != null; a = atts.next()) {
            // The key is the local name, or {uri}local when namespaced, the form
            // SchemaElement.getAttribute expects.
            e.setAttribute(a.getURI().isEmpty() ? a.getLocalPart() : "{" + a.getURI() + "}" + a.getLocalPart(), a.getStringValue());
        }
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo c = children.next(); c != null; c = children.next()) {
            copy(c, e);
        }
        return e;
    }

    /**
     * Builds the SchemaElement tree from SAX events
     */
    private static class TreeBuilder extends DefaultHandler {

        private final String systemId;
        private Locator locator;
        private SchemaElement root;
        private SchemaElement current;
        /**
         * Prefix mappings arrive before the startElement of the element that declares them, so
         * they wait here until that element exists.
         */
        private final Map<String, String> pendingNamespaces = new HashMap<String, String>();

        TreeBuilder(String systemId) {
            this.systemId = systemId;
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startPrefixMapping(String prefix, String uri) {
            pendingNamespaces.put(prefix, uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // The new element adds itself to current's children; for the first element current is
            // null, which makes it the root.
            current = new SchemaElement(current, uri, localName, systemId,
                    locator == null ? -1 : locator.getLineNumber(), locator == null ? -1 : locator.getColumnNumber());
            if (root == null) {
                root = current;
            }
            for (Map.Entry<String, String> b : pendingNamespaces.entrySet()) {
                current.declareNamespace(b.getKey(), b.getValue());
            }
            // Clearing keeps these declarations off later elements, which inherit them through the
            // parent chain instead.
            pendingNamespaces.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                String u = atts.getURI(i);
                current.setAttribute(u.isEmpty() ? atts.getLocalName(i) : "{" + u + "}" + atts.getLocalName(i), atts.getValue(i));
            }
        }

        public void endElement(String uri, String localName, String qName) {
            // Going back to the parent lets the next sibling attach at the right level.
            current = current.getParent();
        }
    }
}
