package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of current-group(): the members of the current group are the items the body of
 * xsl:for-each-group is evaluated for, so they have the posture of its context item, and a watch
 * selects each member as its anchor.
 */

public class CurrentGroupStreamer extends TransmissionAdjunct {

    /**
     * The posture is that of the context item, without motion.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // A fresh context item expression stands for the group members, so the posture and sweep
        // are whatever the general rules give the context item under contextInfo.
        return Streamability.getStreamability(new ContextItemExpression(), contextInfo, reasons);
    }
}
