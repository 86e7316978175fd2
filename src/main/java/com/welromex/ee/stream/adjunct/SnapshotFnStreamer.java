package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function SnapshotFn, as StreamerMap registers it.
 */

public class SnapshotFnStreamer extends StreamingAdjunct {
}
