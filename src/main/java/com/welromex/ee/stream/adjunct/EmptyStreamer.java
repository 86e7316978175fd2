package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Empty, as StreamerMap registers it.
 */

public class EmptyStreamer extends StreamingAdjunct {
}
