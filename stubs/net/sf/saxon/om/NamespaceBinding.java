// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class NamespaceBinding {

    private final String prefix;
    private final String uri;

    public NamespaceBinding(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }
}
