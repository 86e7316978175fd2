// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

public class LocationCopier implements CopyInformee {

    public LocationCopier(boolean wholeDocument) {
    }
}
