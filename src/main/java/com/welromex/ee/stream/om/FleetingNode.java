package com.welromex.ee.stream.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * A node of a streamed ("fleeting") document, made by the WatchManager from the node's events
 * and offered to the watches while the stream passes; what has not arrived yet cannot be read
 * from it: kind, name, parent, attributes, and the text of a leaf node. Only the attribute axis
 * can be followed; the content of a parent node is not held.
 */

public class FleetingNode implements NodeInfo {

    private int nodeKind;
    private NodeName nodeName;
    private String stringValue;
    private String systemId;
    private FleetingParentNode parent;
    /**
     * Package-private so that FleetingParentNode can add the attributes of an element.
     */
    final List<FleetingNode> attributes = new ArrayList<FleetingNode>();

    /**
     * Set the kind of the node (a Type constant).
     */

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    /**
     * Get the kind of the node (a Type constant).
     */

    public int getNodeKind() {
        return nodeKind;
    }

    /**
     * Set the name of an element node.
     */

    public void setNodeName(NodeName nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Get the prefix of the node's name ("" if it has none).
     */

    public String getPrefix() {
        // A node without a name, such as a text node or the document node, reads as having an
        // empty prefix, URI and local part.
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    /**
     * Get the namespace URI of the node's name ("" if it has none).
     */

    public String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    /**
     * Get the local part of the node's name ("" if it has none).
     */

    public String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    /**
     * Set the text of a leaf node (text or comment).
     */

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Get the string value of the node: for a leaf node, its text.
     */

    public String getStringValue() {
        return stringValue;
    }

    /**
     * Set the system identifier of the node's document.
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Get the system identifier of the node's document.
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the value of an attribute of the node, or null if it has none of that name.
     */

    public String getAttributeValue(String uri, String local) {
        // This is a linear search that returns the first attribute matching both the URI and the
        // local name. A name in no namespace must be asked for with "" as the URI.
        for (FleetingNode att : attributes) {
            if (att.getURI().equals(uri) && att.getLocalPart().equals(local)) {
                return att.getStringValue();
            }
        }
        return null;
    }

    /**
     * Iterate the attribute axis; the other axes need content that a streamed node does not hold.
     */

    public AxisIterator iterateAxis(byte axisNumber) {
        if (axisNumber != AxisInfo.ATTRIBUTE) {
            // Any axis other than the attribute axis fails at once, rather than returning an empty
            // result that would look like a valid answer.
            throw new UnsupportedOperationException("Axis " + axisNumber + " of a streamed node");
        }
        Iterator<FleetingNode> it = attributes.iterator();
        return new AxisIterator() {
            @Override
            public NodeInfo next() {
                // Returns null once the attributes are used up, which marks the end of the axis.
                return it.hasNext() ? it.next() : null;
            }
        };
    }

    /**
     * Set the parent node.
     */

    public void setParent(FleetingParentNode parent) {
        this.parent = parent;
    }

    /**
     * Get the parent node, or null for a root.
     */

    public NodeInfo getParent() {
        return parent;
    }

    /**
     * Get the configuration, that of the node's document.
     */

    public Configuration getConfiguration() {
        // The configuration comes from the chain of parents, so a node with no parent reports
        // none.
        return parent == null ? null : parent.getConfiguration();
    }
}
