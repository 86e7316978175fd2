package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.ArgumentFeed;
import com.welromex.ee.stream.feed.Feed;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.Navigator;

/**
 * Streaming helper of outermost(): the nodes of the streamed argument arrive in document order,
 * so a node passes on unless it lies within the last one passed; the outermost nodes of a
 * crawling sequence stride.
 */

public class OutermostStreamer extends FunctionStreamer {

    /**
     * The outermost nodes of a crawling argument stride.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // A crawling argument may hold nested nodes; dropping those inside one already passed
        // leaves disjoint nodes, hence striding. Other postures are kept as they are.
        return ps.getPosture() != Posture.CRAWLING ? ps : new PostureAndSweep(Posture.STRIDING, ps.getSweep());
    }

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        // copies is false: nodes pass on with their events from their start, and none is kept.
        return new ArgumentFeed(getExpression(), out, context, false) {
            private NodeInfo last;

            protected boolean take(Item item) {
                // In document order a node inside an earlier passed node comes right after it,
                // before anything outside it, so comparing with the last passed node suffices.
                if (last != null && Navigator.isAncestorOrSelf(last, (NodeInfo) item)) {
                    return false;
                }
                last = (NodeInfo) item;
                return true;
            }

            protected void finish() {
            }
        };
    }
}
