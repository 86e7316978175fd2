// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class SequenceNormalizer extends ProxyReceiver {

    public SequenceNormalizer(Receiver next, String separator) {
        super(next);
    }
}
