package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of last(): the size of a streamed context sequence is not known until the
 * stream has passed, so last() is not streamable where the context item is streamed.
 */

public class LastStreamer extends StreamingAdjunct {

    /**
     * Refused where the context item is streamed.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Only a grounded context keeps the general rules; any streamed posture is refused.
        if (Streamability.getStreamability(new ContextItemExpression(), contextInfo, reasons).getPosture() == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        }
        // reasons is null when no explanation is collected.
        if (reasons != null) {
            reasons.add("last() needs the size of the streamed context, which is known only at its end");
        }
        // Roaming and free-ranging marks the expression as not streamable.
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }
}
