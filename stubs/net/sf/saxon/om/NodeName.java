// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public interface NodeName {

    default String getPrefix() {
        return getStructuredQName().getPrefix();
    }

    default String getURI() {
        return getStructuredQName().getURI();
    }

    default String getLocalPart() {
        return getStructuredQName().getLocalPart();
    }

    default String getDisplayName() {
        return getStructuredQName().getDisplayName();
    }

    StructuredQName getStructuredQName();

    int getFingerprint();

    int obtainFingerprint(NamePool pool);
}
