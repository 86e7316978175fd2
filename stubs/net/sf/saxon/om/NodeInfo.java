// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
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
        return getNodeKind() == 2 ? BuiltInAtomicType.UNTYPED_ATOMIC : Untyped.getInstance();
    }

    default NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return new NamespaceBinding[0];
    }

    default AxisIterator iterateAxis(byte axis, NodeTest test) {
        AxisIterator all = iterateAxis(axis);
        return () -> {
            NodeInfo n = all.next();
            while (n != null && !test.matchesNode(n)) {
                n = all.next();
            }
            return n;
        };
    }
}
