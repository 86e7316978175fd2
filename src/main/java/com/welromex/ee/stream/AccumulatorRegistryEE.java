package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.trans.XPathException;

/**
 * The accumulator registry of the enterprise edition: besides the accumulators of a package, it
 * sets up the watches that compute accumulator values while a document streams.
 */

public class AccumulatorRegistryEE extends AccumulatorRegistry {

    /**
     * Register with the watch manager one AccumulatorWatch for each of the given accumulators,
     * evaluating in the manager's dynamic context, and return them by accumulator.
     */

    public static Map<Accumulator, AccumulatorWatch> registerSelectedAccumulators(
            WatchManager watchManager, Set<? extends Accumulator> accumulators) throws XPathException {
        // Exactly one watch is made and registered per accumulator in the set. An empty set
        // registers nothing and returns an empty map.
        Map<Accumulator, AccumulatorWatch> watches = new HashMap<Accumulator, AccumulatorWatch>();
        for (Accumulator acc : accumulators) {
            // Every watch evaluates in the context the manager holds at the moment of
            // registration.
            AccumulatorWatch watch = new AccumulatorWatch(acc, watchManager.getXPathContext());
            watchManager.addWatch(watch, true);
            watches.put(acc, watch);
        }
        return watches;
    }
}
