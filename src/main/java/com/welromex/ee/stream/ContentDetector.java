package com.welromex.ee.stream;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * The first stage of a streaming pipeline: the events of the streamed input (a parsed document,
 * or the output of instructions) enter here and pass on to the StartTagBuffer, and through it to
 * the WatchManager.
 */

public class ContentDetector extends ProxyReceiver {

    /**
     * Create the stage in front of the given receiver (the start-tag buffer).
     */

    public ContentDetector(Receiver next) {
        // ContentDetector overrides no event, so every event passes on unchanged to next.
        super(next);
    }
}
