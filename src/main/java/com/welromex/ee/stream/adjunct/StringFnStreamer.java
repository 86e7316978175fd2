package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of string(): the single item of its streamed argument is copied with its
 * content as it arrives, and its string value given at the end.
 */

public class StringFnStreamer extends FunctionStreamer {
}
