// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;

public class PathMap {

    private PathMapRoot contextDocumentRoot;

    public PathMapRoot getContextDocumentRoot() {
        return contextDocumentRoot;
    }

    public PathMapRoot makeContextDocumentRoot() {
        if (contextDocumentRoot == null) {
            contextDocumentRoot = new PathMapRoot();
        }
        return contextDocumentRoot;
    }

    public static class PathMapNode {

        private final List<PathMapArc> arcs = new ArrayList<PathMapArc>();
        private boolean atomized;

        public List<PathMapArc> getArcs() {
            return arcs;
        }

        public boolean isAtomized() {
            return atomized;
        }

        public PathMapNode createArc(byte axis, NodeTest test) {
            for (PathMapArc arc : arcs) {
                if (arc.axis == axis && arc.test.equals(test)) {
                    return arc.target;
                }
            }
            PathMapArc arc = new PathMapArc(axis, test, new PathMapNode());
            arcs.add(arc);
            return arc.target;
        }

        void dump(Logger out, String indent) {
            for (PathMapArc arc : arcs) {
                // Here any axis other than attribute or child is printed as descendant; Saxon
                // prints each axis by its own name.
                String axis = arc.axis == AxisInfo.ATTRIBUTE ? "attribute" : arc.axis == AxisInfo.CHILD ? "child" : "descendant";
                out.info(indent + axis + "::" + arc.test + (arc.target.atomized ? " (atomized)" : ""));
                arc.target.dump(out, indent + "  ");
            }
        }
    }

    public static class PathMapArc {

        private final byte axis;
        private final NodeTest test;
        private final PathMapNode target;

        PathMapArc(byte axis, NodeTest test, PathMapNode target) {
            this.axis = axis;
            this.test = test;
            this.target = target;
        }

        public byte getAxis() {
            return axis;
        }

        public NodeTest getNodeTest() {
            return test;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    public static class PathMapRoot extends PathMapNode {

        private boolean hasUnknownDependencies;

        public boolean hasUnknownDependencies() {
            return hasUnknownDependencies;
        }

        public void setHasUnknownDependencies() {
            hasUnknownDependencies = true;
        }
    }

    public PathMap(Expression exp) {
        PathMapNodeSet result = exp.addToPathMap(this, null);
        if (result != null) {
            result.setAtomized();
        }
    }

    public void diagnosticDump(Logger out) {
        if (contextDocumentRoot != null) {
            out.info("ROOT (context document)" + (contextDocumentRoot.hasUnknownDependencies ? " with unknown dependencies" : ""));
            contextDocumentRoot.dump(out, "  ");
        }
    }

    public static class PathMapNodeSet extends HashSet<PathMapNode> {

        public PathMapNodeSet(PathMapNode... nodes) {
            Collections.addAll(this, nodes);
        }

        public PathMapNodeSet createArc(byte axis, NodeTest test) {
            PathMapNodeSet targets = new PathMapNodeSet();
            for (PathMapNode node : this) {
                targets.add(node.createArc(axis, test));
            }
            return targets;
        }

        public void setAtomized() {
            for (PathMapNode node : this) {
                node.atomized = true;
            }
        }
    }
}
