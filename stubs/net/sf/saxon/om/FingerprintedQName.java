// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final StructuredQName qName;
    private int fingerprint = -1;

    public FingerprintedQName(String prefix, String uri, String localPart) {
        qName = new StructuredQName(prefix, uri, localPart);
    }

    public static FingerprintedQName fromClarkName(String expandedName) {
        if (expandedName.startsWith("{")) {
            int close = expandedName.indexOf('}');
            return new FingerprintedQName("", expandedName.substring(1, close), expandedName.substring(close + 1));
        }
        return new FingerprintedQName("", "", expandedName);
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int obtainFingerprint(NamePool pool) {
        if (fingerprint == -1) {
            fingerprint = pool.allocateFingerprint(qName.getURI(), qName.getLocalPart());
        }
        return fingerprint;
    }

    /**
     * Only another FingerprintedQName can be equal in this stub, while Saxon compares against any
     * NodeName.
     */
    public boolean equals(Object other) {
        return other instanceof FingerprintedQName && ((FingerprintedQName) other).qName.equals(qName);
    }

    public int hashCode() {
        return qName.hashCode();
    }
}
