package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function CurrentGroup, as StreamerMap registers it.
 */

public class CurrentGroupStreamer extends StreamingAdjunct {
}
