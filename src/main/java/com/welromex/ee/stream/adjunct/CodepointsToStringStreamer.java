package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function CodepointsToString, as StreamerMap registers it.
 */

public class CodepointsToStringStreamer extends StreamingAdjunct {
}
