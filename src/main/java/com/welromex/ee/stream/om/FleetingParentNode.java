package com.welromex.ee.stream.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A document or element node of a streamed document. It is offered to the watches at its start,
 * before its content has arrived, so its string value cannot be read and it cannot be copied.
 */

public class FleetingParentNode extends FleetingNode {

    /**
     * The document node of the tree, where it is known.
     */
    protected FleetingParentNode root;
    private boolean hasChildren;

    /**
     * Add an attribute to an element node.
     */

    public void addAttribute(NodeName name, CharSequence value) {
        FleetingNode att = new FleetingNode();
        att.setNodeKind(Type.ATTRIBUTE);
        att.setNodeName(name);
        // toString keeps the text as it is now, so later changes to the caller's buffer do not
        // alter the attribute.
        att.setStringValue(value.toString());
        att.setParent(this);
        attributes.add(att);
    }

    /**
     * Say whether the node has children.
     */

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * The string value of a parent node depends on content that has not arrived when the node is
     * selected.
     */

    @Override
    public String getStringValue() {
        // The failure is an exception, so no empty or partial value is ever mistaken for the real
        // string value.
        throw new UnsupportedOperationException("string value of a streamed parent node");
    }

    /**
     * Get the typed value: the string value as untypedAtomic.
     */

    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(getStringValueCS());
    }

    /**
     * Get the tree the node belongs to, held by its document node.
     */

    public TreeInfo getTreeInfo() {
        return (TreeInfo) root;
    }

    /**
     * Get the name pool of the configuration.
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * A streamed parent node cannot be copied: its content is not held.
     */

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        // The node's content is never held, so copying fails here instead of producing an empty
        // element.
        throw new UnsupportedOperationException("copy of a streamed parent node");
    }
}
