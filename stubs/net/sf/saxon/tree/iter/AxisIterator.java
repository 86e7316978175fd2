// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

public interface AxisIterator extends SequenceIterator {

    NodeInfo next();
}
