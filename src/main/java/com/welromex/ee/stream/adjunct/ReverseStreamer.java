package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;

import java.util.List;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of reverse(): it must keep all the items of its streamed argument (copied with
 * their content) to give them in reverse order at the end, so the result is grounded.
 */

public class ReverseStreamer extends FunctionStreamer {

    /**
     * The result is grounded: the items are copies.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // A roaming argument stays roaming, so a refusal carries through; any other posture
        // becomes grounded, keeping the argument's sweep.
        return ps.getPosture() == Posture.ROAMING ? ps : new PostureAndSweep(Posture.GROUNDED, ps.getSweep());
    }
}
