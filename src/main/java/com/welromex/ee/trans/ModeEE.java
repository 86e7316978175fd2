package com.welromex.ee.trans;

import com.welromex.trans.ModePE;

import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.CompilerInfo;

/**
 * A mode of the enterprise edition, which may be streamable and names the accumulators that are
 * computed while its streamed input is read.
 */
public class ModeEE extends ModePE {

    private Set<? extends Accumulator> accumulators;

    /**
     * Create the mode with the given name (null for the unnamed mode) in a compilation.
     */
    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
    }

    /**
     * Get the accumulators applicable to streamed documents processed in this mode, or null if
     * none were named.
     */
    public Set<? extends Accumulator> getAccumulators() {
        return accumulators;
    }
}
