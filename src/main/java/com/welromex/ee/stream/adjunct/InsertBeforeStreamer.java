package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function InsertBefore, as StreamerMap registers it.
 */

public class InsertBeforeStreamer extends StreamingAdjunct {
}
