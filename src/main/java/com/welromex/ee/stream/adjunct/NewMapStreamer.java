package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function NewMap, as StreamerMap registers it.
 */

public class NewMapStreamer extends StreamingAdjunct {
}
