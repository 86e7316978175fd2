// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final StructuredQName qName;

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

    public String getPrefix() {
        return qName.getPrefix();
    }

    public String getURI() {
        return qName.getURI();
    }

    public String getLocalPart() {
        return qName.getLocalPart();
    }

    public boolean equals(Object other) {
        return other instanceof FingerprintedQName && ((FingerprintedQName) other).qName.equals(qName);
    }

    public int hashCode() {
        return qName.hashCode();
    }
}
