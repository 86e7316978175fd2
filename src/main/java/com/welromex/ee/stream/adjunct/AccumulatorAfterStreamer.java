package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of accumulator-after(): on a streamed context node the value is known only
 * once the node has ended, so the call consumes the node; it is evaluated when the watch on the
 * node closes.
 */

public class AccumulatorAfterStreamer extends StreamingAdjunct {

    /**
     * Consuming where the context item is streamed.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // The context posture is found by analysing "." in this context. Over a grounded context
        // the default rules of the superclass apply.
        Posture context = Streamability.getStreamability(new ContextItemExpression(), contextInfo, reasons).getPosture();
        return context == Posture.GROUNDED ? super.computeStreamability(contextInfo, reasons)
                : new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
    }
}
