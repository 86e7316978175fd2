package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Subsequence, as StreamerMap registers it.
 */

public class SubsequenceStreamer extends StreamingAdjunct {
}
