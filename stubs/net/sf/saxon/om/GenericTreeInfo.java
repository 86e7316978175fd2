// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class GenericTreeInfo implements TreeInfo {

    private NodeInfo rootNode;
    private String systemId;

    public NodeInfo getRootNode() {
        return rootNode;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
