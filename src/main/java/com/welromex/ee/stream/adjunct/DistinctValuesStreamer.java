package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function DistinctValues, as StreamerMap registers it.
 */

public class DistinctValuesStreamer extends StreamingAdjunct {
}
