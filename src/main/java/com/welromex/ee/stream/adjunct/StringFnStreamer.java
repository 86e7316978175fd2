package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function StringFn, as StreamerMap registers it.
 */

public class StringFnStreamer extends StreamingAdjunct {
}
