package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function FilterFn, as StreamerMap registers it.
 */

public class FilterFnStreamer extends StreamingAdjunct {
}
