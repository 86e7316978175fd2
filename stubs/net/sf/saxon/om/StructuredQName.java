// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localPart;

    public StructuredQName(String prefix, String uri, String localPart) {
        this.prefix = prefix;
        this.uri = uri == null ? "" : uri;
        this.localPart = localPart;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localPart;
    }

    public String getDisplayName() {
        return prefix == null || prefix.isEmpty() ? localPart : prefix + ":" + localPart;
    }

    public boolean equals(Object other) {
        return other instanceof StructuredQName && ((StructuredQName) other).uri.equals(uri)
                && ((StructuredQName) other).localPart.equals(localPart);
    }

    public int hashCode() {
        return uri.hashCode() ^ localPart.hashCode();
    }
}
