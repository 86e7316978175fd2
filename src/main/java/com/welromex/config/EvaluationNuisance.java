package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SequenceReceiver;

/**
 * Filter that the serializer factory puts in front of its output under an evaluation licence, to
 * mark the output as made with an evaluation copy. Since no licence can be loaded, it is never
 * installed.
 */
public class EvaluationNuisance extends ProxyReceiver {

    /**
     * Create the filter in front of the given receiver.
     */
    public EvaluationNuisance(SequenceReceiver next) {
        // ProxyReceiver passes every event on to next; this class adds no behaviour of its own.
        super(next);
    }
}
