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

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localPart;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean hasURI(String uri) {
        return this.uri.equals(uri);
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

    public String getClarkName() {
        return uri.isEmpty() ? localPart : "{" + uri + "}" + localPart;
    }

    public String getEQName() {
        return "Q{" + uri + "}" + localPart;
    }

    public static StructuredQName fromEQName(String eqName) {
        if (eqName.startsWith("Q{")) {
            int close = eqName.indexOf('}');
            return new StructuredQName("", eqName.substring(2, close), eqName.substring(close + 1));
        }
        return new StructuredQName("", "", eqName);
    }
}
