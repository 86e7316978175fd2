package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Outermost, as StreamerMap registers it.
 */

public class OutermostStreamer extends StreamingAdjunct {
}
