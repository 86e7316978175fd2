// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class NodeImpl implements MutableNodeInfo {

    private final GenericTreeInfo tree;
    private final int kind;
    private final NodeName name;
    private final StringBuilder value;
    private NodeImpl parent;
    private final List<NodeImpl> attributes = new ArrayList<NodeImpl>();
    private final List<NodeImpl> children = new ArrayList<NodeImpl>();
    final List<NamespaceBinding> namespaces = new ArrayList<NamespaceBinding>();
    SchemaType type;

    NodeImpl(GenericTreeInfo tree, int kind, NodeName name, CharSequence value) {
        this.tree = tree;
        this.kind = kind;
        this.name = name;
        this.value = value == null ? null : new StringBuilder(value);
    }

    NodeImpl add(NodeImpl child) {
        child.parent = this;
        (child.kind == Type.ATTRIBUTE ? attributes : children).add(child);
        return child;
    }

    void addText(CharSequence chars) {
        NodeImpl last = children.isEmpty() ? null : children.get(children.size() - 1);
        if (last != null && last.kind == Type.TEXT) {
            last.value.append(chars);
        } else {
            add(new NodeImpl(tree, Type.TEXT, null, chars));
        }
    }

    public int getNodeKind() {
        return kind;
    }

    public String getPrefix() {
        return name == null ? "" : name.getPrefix();
    }

    public String getURI() {
        return name == null ? "" : name.getURI();
    }

    public String getLocalPart() {
        return name == null ? "" : name.getLocalPart();
    }

    public String getStringValue() {
        if (value != null) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder();
        AxisIterator it = iterateAxis(AxisInfo.DESCENDANT);
        for (NodeInfo n = it.next(); n != null; n = it.next()) {
            if (n.getNodeKind() == Type.TEXT) {
                sb.append(n.getStringValue());
            }
        }
        return sb.toString();
    }

    public SchemaType getSchemaType() {
        return type == null ? MutableNodeInfo.super.getSchemaType() : type;
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return namespaces.toArray(new NamespaceBinding[0]);
    }

    public NodeInfo getParent() {
        return parent;
    }

    public Configuration getConfiguration() {
        return tree.getConfiguration();
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    /**
     * Sets the system ID of the whole tree, not of this node alone as Saxon's linked tree does for
     * elements.
     */
    public void setSystemId(String systemId) {
        tree.setSystemId(systemId);
    }

    public String getAttributeValue(String uri, String local) {
        for (NodeImpl att : attributes) {
            if (att.getURI().equals(uri) && att.getLocalPart().equals(local)) {
                return att.getStringValue();
            }
        }
        return null;
    }

    public void delete() {
        if (parent != null) {
            (kind == Type.ATTRIBUTE ? parent.attributes : parent.children).remove(this);
            parent = null;
        }
    }

    /**
     * Only the attribute, child and descendant axes exist in this stub; any other axis throws
     * UnsupportedOperationException, whereas Saxon's linked tree supports every XPath axis.
     */
    public AxisIterator iterateAxis(byte axis) {
        List<NodeImpl> nodes;
        if (axis == AxisInfo.ATTRIBUTE) {
            nodes = attributes;
        } else if (axis == AxisInfo.CHILD) {
            nodes = children;
        } else if (axis == AxisInfo.DESCENDANT) {
            nodes = new ArrayList<NodeImpl>();
            addDescendants(nodes);
        } else {
            throw new UnsupportedOperationException("The stand-in's tree has no axis " + axis);
        }
        Iterator<NodeImpl> it = nodes.iterator();
        return new AxisIterator() {
            public NodeInfo next() {
                return it.hasNext() ? it.next() : null;
            }
        };
    }

    private void addDescendants(List<NodeImpl> nodes) {
        for (NodeImpl child : children) {
            nodes.add(child);
            child.addDescendants(nodes);
        }
    }
}
