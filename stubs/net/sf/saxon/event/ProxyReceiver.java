// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver(Receiver nextReceiver) {
        this.nextReceiver = nextReceiver;
    }
}
