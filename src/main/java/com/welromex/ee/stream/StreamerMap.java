/*
 * Maps function local names to the adjunct classes that stream them, and creates a fresh adjunct
 * for each lookup. The static initializer fills one shared map when the class loads, and no shown
 * code writes to it afterwards. getStreamingAdjunct looks up the name and builds an instance of
 * the class through its no-argument constructor. An unregistered name gives null rather than an
 * exception, while reflection failures are rethrown as AssertionError.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.AccumulatorAfterStreamer;
import com.welromex.ee.stream.adjunct.BooleanFnStreamer;
import com.welromex.ee.stream.adjunct.CodepointsToStringStreamer;
import com.welromex.ee.stream.adjunct.CountStreamer;
import com.welromex.ee.stream.adjunct.CurrentGroupStreamer;
import com.welromex.ee.stream.adjunct.CurrentMergeGroupStreamer;
import com.welromex.ee.stream.adjunct.DeepEqualStreamer;
import com.welromex.ee.stream.adjunct.DistinctValuesStreamer;
import com.welromex.ee.stream.adjunct.EmptyStreamer;
import com.welromex.ee.stream.adjunct.ExistsStreamer;
import com.welromex.ee.stream.adjunct.FilterFnStreamer;
import com.welromex.ee.stream.adjunct.FoldStreamer;
import com.welromex.ee.stream.adjunct.IndexOfStreamer;
import com.welromex.ee.stream.adjunct.InsertBeforeStreamer;
import com.welromex.ee.stream.adjunct.LastStreamer;
import com.welromex.ee.stream.adjunct.MapEntryStreamer;
import com.welromex.ee.stream.adjunct.MinimaxStreamer;
import com.welromex.ee.stream.adjunct.NewMapStreamer;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.OutermostStreamer;
import com.welromex.ee.stream.adjunct.RemoveStreamer;
import com.welromex.ee.stream.adjunct.ReverseStreamer;
import com.welromex.ee.stream.adjunct.RootStreamer;
import com.welromex.ee.stream.adjunct.SnapshotFnStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.StringFnStreamer;
import com.welromex.ee.stream.adjunct.SubsequenceStreamer;
import com.welromex.ee.stream.adjunct.TraceStreamer;
import com.welromex.ee.stream.adjunct.TreatFnStreamer;
import com.welromex.ee.stream.adjunct.XmlToJsonFnStreamer;

import java.util.HashMap;

/**
 * Class StreamerMap provides a mapping from function names to the adjunct classes used to provide
 * streaming implementations of those functions.
 */
public class StreamerMap {
    /**
     * Keys are case-sensitive. The map is only written during class initialization, and the JVM
     * makes those writes visible to every thread that later reads it.
     */
    private static HashMap<String, Class<? extends StreamingAdjunct>> map = new HashMap<String, Class<? extends StreamingAdjunct>>();

    static {
        // Each key must exactly match the local name passed to getStreamingAdjunct. For example,
        // "Count" finds CountStreamer, but "count" finds nothing and yields null. A new entry
        // needs a class with an accessible no-argument constructor, or the lookup fails at run
        // time.
        map.put("AccumulatorAfter", AccumulatorAfterStreamer.class);
        map.put("BooleanFn", BooleanFnStreamer.class);
        map.put("CodepointsToString", CodepointsToStringStreamer.class);
        map.put("Count", CountStreamer.class);
        map.put("CurrentGroup", CurrentGroupStreamer.class);
        map.put("CurrentMergeGroup", CurrentMergeGroupStreamer.class);
        map.put("DeepEqual", DeepEqualStreamer.class);
        map.put("DistinctValues", DistinctValuesStreamer.class);
        map.put("Empty", EmptyStreamer.class);
        map.put("Exists", ExistsStreamer.class);
        map.put("FilterFn", FilterFnStreamer.class);
        map.put("Fold", FoldStreamer.class);
        map.put("IndexOf", IndexOfStreamer.class);
        map.put("InsertBefore", InsertBeforeStreamer.class);
        map.put("Last", LastStreamer.class);
        map.put("MapEntry", MapEntryStreamer.class);
        map.put("Minimax", MinimaxStreamer.class);
        map.put("NewMap", NewMapStreamer.class);
        map.put("NotFn", NotFnStreamer.class);
        map.put("Outermost", OutermostStreamer.class);
        map.put("Remove", RemoveStreamer.class);
        map.put("Reverse", ReverseStreamer.class);
        map.put("Root", RootStreamer.class);
        map.put("SnapshotFn", SnapshotFnStreamer.class);
        map.put("StringFn", StringFnStreamer.class);
        map.put("Subsequence", SubsequenceStreamer.class);
        map.put("Trace", TraceStreamer.class);
        map.put("TreatFn", TreatFnStreamer.class);
        map.put("XmlToJsonFn", XmlToJsonFnStreamer.class);

    }

    /**
     * Create a StreamingAdjunct instance for a particular function
     * @param name the local name of the function
     * @return an object to provide streaming support for the function, or null if there is none
     */
    public static StreamingAdjunct getStreamingAdjunct(String name) {
        // Both checked reflection exceptions become AssertionError, so callers need not handle
        // them. An abstract class or an inaccessible constructor registered here would surface as
        // one of these errors.
        try {
            // HashMap accepts a null key, so a null name also just returns null here.
            Class<? extends StreamingAdjunct> theClass = map.get(name);
            // A new instance is created on every call, so no adjunct state is shared between two
            // callers asking for the same function.
            return theClass == null ? null : theClass.newInstance();
        } catch (InstantiationException e) {
            // internal error
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            // internal error
            throw new AssertionError(e);
        }
    }
}
