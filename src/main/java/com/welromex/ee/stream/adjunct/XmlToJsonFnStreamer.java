package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the built-in function XmlToJsonFn, as StreamerMap registers it.
 */

public class XmlToJsonFnStreamer extends StreamingAdjunct {
}
