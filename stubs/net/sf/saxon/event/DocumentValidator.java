// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class DocumentValidator extends ProxyReceiver {

    /**
     * Ignores errorCode and checks nothing, unlike Saxon's validator.
     */
    public DocumentValidator(Receiver next, String errorCode) {
        super(next);
    }
}
