package com.welromex.ee.stream.adjunct;

/**
 * Streaming helper of the treat function: the items of its streamed argument pass on unchanged as
 * they arrive.
 */

public class TreatFnStreamer extends TransmissionAdjunct {
}
