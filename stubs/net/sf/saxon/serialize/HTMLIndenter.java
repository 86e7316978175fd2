// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

public class HTMLIndenter extends ProxyReceiver {

    private final String method;

    public HTMLIndenter(Receiver next, String method) {
        super(next);
        this.method = method;
    }
}
