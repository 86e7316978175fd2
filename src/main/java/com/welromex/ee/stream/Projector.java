package com.welromex.ee.stream;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.PathMap;

/**
 * The document projector: a filter between the parser and the tree builder that keeps only the
 * nodes a query can reach, as the path map of the query's context document names them, and drops
 * the others. For now every event passes on; the filtering comes with the document projection
 * job.
 */

public class Projector extends ProxyReceiver {

    private final PathMap.PathMapRoot pathMapRoot;

    /**
     * Create the projector for a path map root, in front of the given receiver.
     */

    public Projector(PathMap.PathMapRoot pathMapRoot, Receiver next) {
        super(next);
        this.pathMapRoot = pathMapRoot;
    }
}
