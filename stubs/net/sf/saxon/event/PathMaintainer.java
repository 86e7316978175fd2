// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class PathMaintainer extends ProxyReceiver {

    /**
     * Passes events through without tracking the element path as Saxon's does.
     */
    public PathMaintainer(Receiver next) {
        super(next);
    }
}
