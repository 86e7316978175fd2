package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Reverse, as StreamerMap registers it.
 */

public class ReverseStreamer extends StreamingAdjunct {
}
