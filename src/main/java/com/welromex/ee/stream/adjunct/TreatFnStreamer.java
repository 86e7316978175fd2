package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function TreatFn, as StreamerMap registers it.
 */

public class TreatFnStreamer extends StreamingAdjunct {
}
