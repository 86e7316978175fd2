package com.welromex.ee.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * A node of a streamed ("fleeting") document, made by the WatchManager from the node's events
 * and offered to the watches while the stream passes; what has not arrived yet cannot be read
 * from it. Smallest form for now: kind, name, and the text of a leaf node. Attributes, axes and
 * the links between the nodes come with the streaming issue (issue 7).
 */

public class FleetingNode implements NodeInfo {

    private int nodeKind;
    private NodeName nodeName;
    private String stringValue;
    private String systemId;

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
     * Attributes of a streamed element come with the streaming issue.
     */

    public String getAttributeValue(String uri, String local) {
        throw new UnsupportedOperationException("attributes of a streamed node");
    }

    /**
     * Axes of a streamed node come with the streaming issue.
     */

    public AxisIterator iterateAxis(byte axisNumber) {
        throw new UnsupportedOperationException("axes of a streamed node");
    }

    /**
     * The links between streamed nodes come with the streaming issue.
     */

    public NodeInfo getParent() {
        throw new UnsupportedOperationException("parent of a streamed node");
    }

    /**
     * The configuration of a streamed node comes with the streaming issue.
     */

    public Configuration getConfiguration() {
        throw new UnsupportedOperationException("configuration of a streamed node");
    }
}
