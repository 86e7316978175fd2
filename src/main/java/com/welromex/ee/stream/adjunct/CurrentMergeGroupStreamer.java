package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function CurrentMergeGroup, as StreamerMap registers it.
 */

public class CurrentMergeGroupStreamer extends StreamingAdjunct {
}
