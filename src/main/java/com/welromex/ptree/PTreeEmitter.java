package com.welromex.ptree;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;

/**
 * Receiver for the vendor ptree output method, which writes the tree it receives as a ptree file
 * that PTreeReader reads back.
 */
public class PTreeEmitter extends SequenceReceiver {

    /**
     * Create the emitter for a pipeline.
     */
    public PTreeEmitter(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }
}
