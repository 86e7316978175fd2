// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Set;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;

public interface PendingUpdateList {

    void apply(XPathContext context, int validationMode) throws XPathException;

    Set<MutableNodeInfo> getAffectedTrees();
}
