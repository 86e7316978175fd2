// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.sort;

import com.welromex.ee.stream.ManualGroupIterator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public interface GroupIterator {

    ManualGroupIterator getSnapShot(XPathContext context) throws XPathException;

    SequenceIterator iterateCurrentGroup();
}
