package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function BooleanFn, as StreamerMap registers it.
 */

public class BooleanFnStreamer extends StreamingAdjunct {
}
