// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

public class LicenseException extends RuntimeException {

    private final int reason;

    public LicenseException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
