package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;

import java.util.List;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of current-merge-group(): the rows of a streamed merge source are snapshots
 * (MergeInstrAdjunct wraps its select in snapshot()), so a merge group is grounded and reading it
 * does not move through the stream.
 */

public class CurrentMergeGroupStreamer extends StreamingAdjunct {

    /**
     * Grounded and motionless.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // This is fixed whatever contextInfo says, and no reasons are added; it holds only while
        // merge sources are snapshots.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
