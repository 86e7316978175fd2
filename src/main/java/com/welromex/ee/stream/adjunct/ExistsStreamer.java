package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Exists, as StreamerMap registers it.
 */

public class ExistsStreamer extends StreamingAdjunct {
}
