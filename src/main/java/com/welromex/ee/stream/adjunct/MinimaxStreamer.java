package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Minimax, as StreamerMap registers it.
 */

public class MinimaxStreamer extends StreamingAdjunct {
}
