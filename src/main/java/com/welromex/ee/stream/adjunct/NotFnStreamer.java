package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of not(): like boolean(), it needs only the first two items of its streamed
 * argument.
 */

public class NotFnStreamer extends BooleanFnStreamer {
}
