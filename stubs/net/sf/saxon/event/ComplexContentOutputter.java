// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class ComplexContentOutputter extends ProxyReceiver {

    public ComplexContentOutputter(Receiver next) {
        super(next);
    }
}
