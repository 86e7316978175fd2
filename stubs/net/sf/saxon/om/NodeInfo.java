// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import javax.xml.transform.Source;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

public interface NodeInfo extends Source, Item {

    int getNodeKind();

    String getURI();

    String getLocalPart();

    String getAttributeValue(String uri, String local);

    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);
}
