// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public class TreeModel {

    public static final TreeModel TINY_TREE = new TreeModel();
    public static final TreeModel LINKED_TREE = new TreeModel();
}
