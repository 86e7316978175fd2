package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Count, as StreamerMap registers it.
 */

public class CountStreamer extends StreamingAdjunct {
}
