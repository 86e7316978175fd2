package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of empty(): like exists(), it is answered at the first item of its streamed
 * argument.
 */

public class EmptyStreamer extends ExistsStreamer {
}
