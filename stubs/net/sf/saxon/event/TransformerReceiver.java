// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.Controller;
import net.sf.saxon.trans.XPathException;

public class TransformerReceiver extends SequenceReceiver {

    private final Controller controller;
    private String systemId;
    private Receiver destination;

    public TransformerReceiver(Controller controller) {
        this.controller = controller;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setDestination(Receiver destination) {
        this.destination = destination;
    }

    public void open() throws XPathException {
    }
}
