package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function Fold, as StreamerMap registers it.
 */

public class FoldStreamer extends StreamingAdjunct {
}
