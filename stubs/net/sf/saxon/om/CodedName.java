// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class CodedName implements NodeName {

    private final int fingerprint;
    private final StructuredQName qName;

    public CodedName(int fingerprint, String prefix, NamePool pool) {
        this.fingerprint = fingerprint;
        StructuredQName name = pool.getStructuredQName(fingerprint);
        qName = new StructuredQName(prefix, name.getURI(), name.getLocalPart());
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int obtainFingerprint(NamePool pool) {
        return fingerprint;
    }
}
