package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Trace, as StreamerMap registers it.
 */

public class TraceStreamer extends StreamingAdjunct {
}
