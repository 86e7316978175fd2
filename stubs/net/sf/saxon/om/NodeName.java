// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public interface NodeName {

    default String getPrefix() {
        return getStructuredQName().getPrefix();
    }

    String getURI();

    String getLocalPart();

    String getDisplayName();

    StructuredQName getStructuredQName();

    int getFingerprint();

    int obtainFingerprint(NamePool pool);
}
