package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of xml-to-json(): the node of its streamed argument is copied with its content
 * as it arrives, and converted at the end.
 */

public class XmlToJsonFnStreamer extends FunctionStreamer {
}
