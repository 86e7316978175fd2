// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

public class IgnorableSpaceStrippingRule implements SpaceStrippingRule {

    /**
     * Always this here, even for a library module; in the library, this gives the main module.
     */
    private static final IgnorableSpaceStrippingRule THE_INSTANCE = new IgnorableSpaceStrippingRule();

    public static IgnorableSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Strips nothing here, whereas the library drops ignorable whitespace.
     */
    public ProxyReceiver makeStripper(Receiver next) {
        return new ProxyReceiver(next);
    }
}
