// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.net.URI;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public interface NodeInfo extends Source, Item {

    int getNodeKind();

    String getPrefix();

    String getURI();

    String getLocalPart();

    String getStringValue();

    NodeInfo getParent();

    Configuration getConfiguration();

    String getAttributeValue(String uri, String local);

    AxisIterator iterateAxis(byte axis);

    default SchemaType getSchemaType() {
        return getNodeKind() == Type.ATTRIBUTE ? BuiltInAtomicType.UNTYPED_ATOMIC : Untyped.getInstance();
    }

    /**
     * Returns no bindings unless overridden, whereas Saxon element nodes report the namespaces
     * they declare.
     */
    default NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return new NamespaceBinding[0];
    }

    default AxisIterator iterateAxis(byte axis, NodeTest test) {
        AxisIterator all = iterateAxis(axis);
        return new AxisIterator() {
            public NodeInfo next() {
                NodeInfo n = all.next();
                while (n != null && !test.matchesNode(n)) {
                    n = all.next();
                }
                return n;
            }
        };
    }

    default String getBaseURI() {
        String base = getAttributeValue(NamespaceConstant.XML, "base");
        String outer = getParent() == null ? getSystemId() : getParent().getBaseURI();
        return base == null ? outer : outer == null ? base : URI.create(outer).resolve(base).toString();
    }

    default void generateId(FastStringBuffer buffer) {
        NodeInfo parent = getParent();
        if (parent == null) {
            buffer.append("d" + Integer.toHexString(System.identityHashCode(this)));
            return;
        }
        parent.generateId(buffer);
        boolean attribute = getNodeKind() == Type.ATTRIBUTE;
        AxisIterator it = parent.iterateAxis(attribute ? AxisInfo.ATTRIBUTE : AxisInfo.CHILD);
        int i = 0;
        for (NodeInfo n = it.next(); n != this; n = it.next()) {
            i++;
        }
        buffer.append((attribute ? "a" : "n") + i);
    }
}
