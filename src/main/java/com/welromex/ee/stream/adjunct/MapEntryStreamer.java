package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function MapEntry, as StreamerMap registers it.
 */

public class MapEntryStreamer extends StreamingAdjunct {
}
