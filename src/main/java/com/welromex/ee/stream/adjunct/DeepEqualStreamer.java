package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function DeepEqual, as StreamerMap registers it.
 */

public class DeepEqualStreamer extends StreamingAdjunct {
}
