package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of map:merge(): like min() and max(), it keeps only the map merged so far,
 * merging each new map of its streamed argument into it as it arrives.
 */

public class NewMapStreamer extends MinimaxStreamer {
}
