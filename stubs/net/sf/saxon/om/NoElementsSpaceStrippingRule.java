// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

public class NoElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final NoElementsSpaceStrippingRule THE_INSTANCE = new NoElementsSpaceStrippingRule();

    public static NoElementsSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }

    public ProxyReceiver makeStripper(Receiver next) {
        return new ProxyReceiver(next);
    }
}
