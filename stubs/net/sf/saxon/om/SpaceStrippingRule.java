// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

public interface SpaceStrippingRule {

    ProxyReceiver makeStripper(Receiver next);
}
