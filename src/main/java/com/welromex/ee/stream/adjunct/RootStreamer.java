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
import net.sf.saxon.trans.XPathException;

/**
 * Streaming helper of root(): the root of a streamed node is reached by climbing, and is given as
 * soon as the node arrives.
 */

public class RootStreamer extends FunctionStreamer {

    /**
     * A streamed node's root is climbing; the motion is that of the argument.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        Posture p = ps.getPosture();
        // Grounded and roaming results keep the general rules; a streamed argument's root is
        // climbing, with the argument's sweep.
        return p == Posture.GROUNDED || p == Posture.ROAMING ? ps : new PostureAndSweep(Posture.CLIMBING, ps.getSweep());
    }

    @Override
    protected ArgumentFeed makeFeed(Feed out, XPathContext context) {
        return new ArgumentFeed(getExpression(), out, context, false) {
            protected boolean take(Item item) throws XPathException {
                NodeInfo root = (NodeInfo) item;
                // The root is reached by walking parents as soon as the node starts, without
                // waiting for its content; copies is false, so no events are kept.
                while (root.getParent() != null) {
                    root = root.getParent();
                }
                emit(root);
                // Only the root goes out; the node itself is never passed on.
                return false;
            }

            protected void finish() {
            }
        };
    }
}
