package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Remove, as StreamerMap registers it.
 */

public class RemoveStreamer extends StreamingAdjunct {
}
