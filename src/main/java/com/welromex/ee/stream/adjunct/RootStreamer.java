package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Root, as StreamerMap registers it.
 */

public class RootStreamer extends StreamingAdjunct {
}
