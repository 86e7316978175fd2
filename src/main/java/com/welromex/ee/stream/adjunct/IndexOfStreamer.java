package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function IndexOf, as StreamerMap registers it.
 */

public class IndexOfStreamer extends StreamingAdjunct {
}
