// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public interface MutableNodeInfo extends NodeInfo {

    void delete();
}
