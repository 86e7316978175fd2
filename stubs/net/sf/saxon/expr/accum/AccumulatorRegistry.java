// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.accum;

import java.util.ArrayList;
import java.util.List;

public class AccumulatorRegistry {

    private final List<Accumulator> accumulators = new ArrayList<Accumulator>();

    public void addAccumulator(Accumulator acc) {
        accumulators.add(acc);
    }

    public Iterable<Accumulator> getAllAccumulators() {
        return accumulators;
    }
}
