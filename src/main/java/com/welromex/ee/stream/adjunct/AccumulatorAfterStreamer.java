package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function AccumulatorAfter, as StreamerMap registers it.
 */

public class AccumulatorAfterStreamer extends StreamingAdjunct {
}
