package com.welromex.ee.update;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The pending update list of an XQuery Update query: the update primitives that the query has
 * produced, applied together at its end, and the trees they changed. This is the smallest working
 * form of XQuery Update: its primitives are the deletion of a node and fn:put (which writes to
 * file URIs only), and changed trees are not revalidated.
 */
public class PendingUpdateListImpl implements PendingUpdateList {

    /**
     * These are the roots of the trees changed by apply. They build up across calls and are never
     * cleared here.
     */
    private final Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();
    /**
     * In an insertion-ordered set, a node deleted twice is recorded once, and deletions run in the
     * order they were added.
     */
    private final Set<MutableNodeInfo> deletions = new LinkedHashSet<MutableNodeInfo>();
    /**
     * The key is the resolved path, so two URIs naming the same path collide and raise XUDY0031.
     */
    private final Map<Path, NodeInfo> puts = new LinkedHashMap<Path, NodeInfo>();

    /**
     * Create an empty list.
     */
    public PendingUpdateListImpl(EnterpriseConfiguration config) {
    }

    /**
     * Add the deletion of a node (XUTY0007 if the item is not a node of a mutable tree).
     */
    public void addDelete(Item node) throws XPathException {
        if (!(node instanceof MutableNodeInfo)) {
            throw new XPathException("The target of a delete expression must be a node of a mutable tree", "XUTY0007");
        }
        deletions.add((MutableNodeInfo) node);
    }

    /**
     * Add the storing of a node at a URI, done after the other updates: FOUP0001 unless the item is a
     * document or element node, FOUP0002 unless the URI is an absolute file URI, XUDY0031 when
     * another node is already stored there.
     */
    public void addPut(Item node, String uri) throws XPathException {
        // An item that is not a node gets kind -1, so it fails the same FOUP0001 test.
        int kind = node instanceof NodeInfo ? ((NodeInfo) node).getNodeKind() : -1;
        if (kind != Type.DOCUMENT && kind != Type.ELEMENT) {
            throw new XPathException("The node stored by fn:put must be a document or element node", "FOUP0001");
        }
        Path path;
        try {
            // Path.of accepts only an absolute URI whose scheme has an installed file system
            // provider. A malformed, relative or unsupported URI throws here and is reported as
            // FOUP0002.
            path = Path.of(new URI(uri));
        } catch (Exception e) {
            throw new XPathException("fn:put cannot store at " + uri + ": " + e.getMessage(), "FOUP0002");
        }
        // putIfAbsent keeps the first node for a path and returns it on a second put, so the later
        // put is rejected rather than stored.
        if (puts.putIfAbsent(path, (NodeInfo) node) != null) {
            throw new XPathException("fn:put stores two nodes at " + uri, "XUDY0031");
        }
    }

    /**
     * Apply the pending updates, then revalidate the changed trees in the given validation mode.
     */
    public void apply(XPathContext context, int validationMode) throws XPathException {
        // Any mode other than strip fails before any update is applied, so no update is left half
        // done.
        if (validationMode != Validation.STRIP) {
            throw new XPathException("Revalidation of updated trees is not available");
        }
        // Deletions run before puts, so a stored tree is serialized without the deleted nodes.
        for (MutableNodeInfo node : deletions) {
            NodeInfo root = node;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            // A node that is the root of its tree is neither deleted nor recorded as an affected
            // tree.
            if (root != node) {
                affectedTrees.add((MutableNodeInfo) root);
                node.delete();
            }
        }
        // Clearing the pending updates keeps a second apply from repeating them.
        deletions.clear();
        for (Map.Entry<Path, NodeInfo> put : puts.entrySet()) {
            // The file is created or truncated and written as UTF-8. An I/O failure ends the loop,
            // so later puts are not written and puts is not cleared.
            try (Writer out = Files.newBufferedWriter(put.getKey())) {
                QueryResult.serialize(put.getValue(), new StreamResult(out), new Properties());
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
        puts.clear();
    }

    /**
     * Get the root nodes of the trees that the updates changed.
     */
    public Set<MutableNodeInfo> getAffectedTrees() {
        return affectedTrees;
    }
}
