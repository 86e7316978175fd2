// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;

public class SequenceWrapper extends SequenceReceiver {

    private final Receiver destination;

    public SequenceWrapper(Receiver destination) {
        this.destination = destination;
    }
}
