package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function NotFn, as StreamerMap registers it.
 */

public class NotFnStreamer extends StreamingAdjunct {
}
