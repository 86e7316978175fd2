package com.welromex.ee.stream;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * The document projector: a filter between the parser and the tree builder that keeps only the
 * nodes a query can reach, as the path map of the query's context document names them, and drops
 * the others. An element is kept when a path of the map leads to it; the whole subtree of a node
 * whose value the query uses (an atomized path map node) is kept.
 */

public class Projector extends ProxyReceiver {

    private final PathMap.PathMapRoot pathMapRoot;
    /**
     * Each kept open element pushes the set of path map nodes it reached, with the innermost
     * element on top. A kept element's end pops its set, so pushes and pops pair only for kept
     * elements.
     */
    private final Deque<Set<PathMap.PathMapNode>> open = new ArrayDeque<Set<PathMap.PathMapNode>>();
    /**
     * skipDepth counts the open elements of a dropped subtree, with 1 for the dropped element
     * itself. While it is above 0, nothing passes.
     */
    private int skipDepth;
    /**
     * wholeDepth is the depth within a subtree kept whole, and 0 outside one.
     */
    private int wholeDepth;

    /**
     * Create the projector for a path map root, in front of the given receiver.
     */

    public Projector(PathMap.PathMapRoot pathMapRoot, Receiver next) {
        super(next);
        this.pathMapRoot = pathMapRoot;
    }

    /**
     * Start the document, with the path map root as the node the paths start from.
     */
    @Override
    public void startDocument(int properties) throws XPathException {
        Set<PathMap.PathMapNode> root = new HashSet<PathMap.PathMapNode>();
        root.add(pathMapRoot);
        open.push(root);
        // An atomized root keeps the whole document. Each element then adds 1 and removes 1, so
        // the count never falls back to 0.
        wholeDepth = pathMapRoot.isAtomized() ? 1 : 0;
        super.startDocument(properties);
    }

    /**
     * Pass on an element that a path leads to, or that is within a subtree kept whole; otherwise
     * drop the element and its subtree.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        Set<PathMap.PathMapNode> reached = new HashSet<PathMap.PathMapNode>();
        if (wholeDepth > 0) {
            // Inside a whole subtree no arcs are matched, but the empty set is still pushed so
            // that endElement's pop pairs with it.
            wholeDepth++;
        } else {
            for (PathMap.PathMapNode node : open.peek()) {
                for (PathMap.PathMapArc arc : node.getArcs()) {
                    // A descendant arc keeps its source node reached, so the same arc can match
                    // elements further down.
                    if (arc.getAxis() == AxisInfo.DESCENDANT) {
                        reached.add(node);
                    }
                    // Attribute arcs cannot lead to an element, so they are skipped.
                    if (arc.getAxis() != AxisInfo.ATTRIBUTE && arc.getNodeTest().matches(Type.ELEMENT, elemName, typeCode)) {
                        reached.add(arc.getTarget());
                        if (arc.getTarget().isAtomized()) {
                            // The remaining arcs are still checked, so the reached set holds every
                            // target that matches.
                            wholeDepth = 1;
                        }
                    }
                }
            }
            if (reached.isEmpty()) {
                // The dropped element pushes nothing. Its end only lowers skipDepth back to 0,
                // without a pop.
                skipDepth = 1;
                return;
            }
        }
        open.push(reached);
        super.startElement(elemName, typeCode, location, properties);
    }

    /**
     * Pass on a namespace of a kept element.
     */
    @Override
    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        if (skipDepth == 0) {
            super.namespace(namespaceBinding, properties);
        }
    }

    /**
     * Pass on an attribute of a kept element if a path leads to it.
     */
    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        // reaches returns false for attributes of a dropped element, because skipDepth is above 0
        // then.
        if (reaches(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, attName)) {
            super.attribute(attName, typeCode, value, location, properties);
        }
    }

    /**
     * Pass on the end of the start tag of a kept element.
     */
    @Override
    public void startContent() throws XPathException {
        if (skipDepth == 0) {
            super.startContent();
        }
    }

    /**
     * Pass on the end of a kept element.
     */
    @Override
    public void endElement() throws XPathException {
        if (skipDepth > 0) {
            skipDepth--;
            return;
        }
        if (wholeDepth > 0) {
            wholeDepth--;
        }
        open.pop();
        super.endElement();
    }

    /**
     * Pass on text that a path leads to, or within a subtree kept whole.
     */
    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Text, comments and processing instructions are tested as children with no name.
        if (reaches(AxisInfo.CHILD, Type.TEXT, null)) {
            super.characters(chars, location, properties);
        }
    }

    /**
     * Pass on a comment that a path leads to, or within a subtree kept whole.
     */
    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (reaches(AxisInfo.CHILD, Type.COMMENT, null)) {
            super.comment(content, location, properties);
        }
    }

    /**
     * Pass on a processing instruction that a path leads to, or within a subtree kept whole.
     */
    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        if (reaches(AxisInfo.CHILD, Type.PROCESSING_INSTRUCTION, null)) {
            super.processingInstruction(target, data, location, properties);
        }
    }

    /**
     * Decide whether a leaf node of a kept element is kept: within a subtree kept whole, or when a
     * path of the map leads to it.
     */
    private boolean reaches(byte axis, int kind, NodeName name) {
        if (skipDepth > 0) {
            return false;
        }
        if (wholeDepth > 0) {
            return true;
        }
        for (PathMap.PathMapNode node : open.peek()) {
            for (PathMap.PathMapArc arc : node.getArcs()) {
                // A descendant arc also keeps leaf nodes tested on the child axis, for example
                // text several levels below the element the arc starts from.
                if ((arc.getAxis() == axis || arc.getAxis() == AxisInfo.DESCENDANT && axis == AxisInfo.CHILD)
                        && arc.getNodeTest().matches(kind, name, null)) {
                    return true;
                }
            }
        }
        return false;
    }
}
