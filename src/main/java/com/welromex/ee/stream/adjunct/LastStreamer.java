package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Last, as StreamerMap registers it.
 */

public class LastStreamer extends StreamingAdjunct {
}
