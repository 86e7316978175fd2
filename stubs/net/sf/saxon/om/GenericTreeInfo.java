// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.Configuration;

public class GenericTreeInfo implements TreeInfo {

    private final Configuration config;
    private NodeInfo rootNode;
    private String systemId;

    public GenericTreeInfo(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public NodeInfo getRootNode() {
        return rootNode;
    }

    public void setRootNode(NodeInfo root) {
        rootNode = root;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
