package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * The receiver at the end of a streaming pipeline (after the StartTagBuffer). It makes a fleeting
 * node from the events of each node of the streamed document (an element once its attributes have
 * arrived) and dispatches it to the registered watches: a watch that selects a parent node is told
 * of its start and its end, and a Receiver it returns is sent the node's events and those of its
 * content; a leaf node is passed to the watches that select it as an item. A watch added while a
 * node starts sees the node itself (where it is anchored there) and what follows, and belongs to
 * that node: at the node's end it is removed, and closed if the manager opened it. A watch added in
 * a grouping scope belongs to the scope's owner, who closes it. Streaming is far larger than its
 * callers; this is its smallest working form: document, element, text and comment nodes are
 * offered, other events only pass on to the receivers.
 */

public class WatchManager implements Receiver {

    /**
     * Static, so the number goes up across all managers and each document node gets a different
     * one. The first document is numbered 0.
     */
    private static long nextDocumentNumber;

    private PipelineConfiguration pipe;
    private XPathContext context;
    private StartTagBuffer startTagBuffer;
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;
    private final Terminator terminator = new Terminator();
    private final List<Watch> watches = new ArrayList<Watch>();
    /**
     * Watches that the manager opened, and closes at the end of their node or of the document.
     */
    private final List<Watch> openedWatches = new ArrayList<Watch>();
    /**
     * One entry per open document or element node, innermost last.
     */
    private final Stack<Level> levels = new Stack<Level>();
    /**
     * While a scope is open, added watches go to the scope's list and not to a level or to
     * openedWatches. The manager then neither removes nor closes them at the end of a node.
     */
    private final Stack<List<Watch>> groupingScopes = new Stack<List<Watch>>();
    /**
     * The element whose start tag is being read, and its events so far.
     */
    private FleetingParentNode pendingElement;
    /**
     * These are replayed to each receiver in startContent. The receivers are only known once the
     * element, with its attributes, has been offered to the watches.
     */
    private final List<Event> pendingEvents = new ArrayList<Event>();

    /**
     * An event of a start tag held until the tag is complete
     */
    private interface Event {
        void send(Receiver r) throws XPathException;
    }

    /**
     * An open parent node, with its selecting watches, scoped watches and receivers
     */
    private static class Level {
        final FleetingParentNode node;
        /**
         * Watches that selected the node, to be told of its end.
         */
        final List<Watch> selectors = new ArrayList<Watch>();
        /**
         * Watches added while the node started.
         */
        final List<Watch> scoped = new ArrayList<Watch>();
        /**
         * Receivers sent the node's events: those of its selecting watches and its ancestors'.
         */
        final List<Receiver> receivers;

        /**
         * The parent's receivers are copied, so a receiver added for this node gets the events of
         * this node and its content, and no events after its end.
         */
        Level(FleetingParentNode node, List<Receiver> inherited) {
            this.node = node;
            receivers = new ArrayList<Receiver>(inherited);
        }
    }

    /**
     * Create a watch manager for a pipeline.
     */

    public WatchManager(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Set the pipeline configuration.
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the pipeline configuration.
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the dynamic context of the streaming evaluation.
     */

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    /**
     * Get the dynamic context of the streaming evaluation.
     */

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Set the start-tag buffer in front of this manager, which holds the attributes of the
     * element being started.
     */

    public void setStartTagBuffer(StartTagBuffer startTagBuffer) {
        this.startTagBuffer = startTagBuffer;
    }

    /**
     * Set the watches that compute the values of the accumulators applicable to the document.
     */

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    /**
     * Register a watch. If open is true, the manager opens the watch now and closes it at the end
     * of the node being started (or of the document); otherwise the caller opens and closes it.
     */

    public void addWatch(Watch watch, boolean open) throws XPathException {
        watches.add(watch);
        // During startParentNode the new node's level is already pushed, so a watch added while a
        // node starts belongs to that node.
        if (!groupingScopes.isEmpty()) {
            groupingScopes.peek().add(watch);
        } else {
            if (!levels.isEmpty()) {
                levels.peek().scoped.add(watch);
            }
            if (open) {
                openedWatches.add(watch);
            }
        }
        // In a grouping scope the watch is opened but not recorded in openedWatches, so only the
        // scope's owner closes it.
        if (open) {
            watch.open(terminator);
        }
    }

    /**
     * Unregister a watch.
     */

    public void removeWatch(Watch watch) {
        watches.remove(watch);
    }

    /**
     * Start recording the watches added, for the groups of xsl:for-each-group.
     */

    public void startGroupingScope() {
        groupingScopes.push(new ArrayList<Watch>());
    }

    /**
     * Stop recording, and return the watches added since the matching startGroupingScope.
     */

    public List<Watch> popGroupingScope() {
        return groupingScopes.pop();
    }

    /**
     * Nothing to do at the start of the stream.
     */
    public void open() {
    }

    /**
     * Offer the document node to the watches.
     */
    public void startDocument(int properties) throws XPathException {
        FleetingDocumentNode node = new FleetingDocumentNode(nextDocumentNumber++);
        node.setConfiguration(pipe.getConfiguration());
        node.setAccumulatorWatchMap(accumulatorWatchMap);
        for (Receiver r : startParentNode(node, ExplicitLocation.UNKNOWN_LOCATION)) {
            r.startDocument(properties);
        }
    }

    /**
     * Start an element; it is offered to the watches once its attributes have arrived.
     */
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        // No level is pushed yet. That happens in startContent, once the start tag is complete.
        pendingElement = new FleetingParentNode();
        pendingElement.setNodeKind(Type.ELEMENT);
        pendingElement.setNodeName(elemName);
        pendingEvents.add(new Event() {
            @Override
            public void send(Receiver r) throws XPathException {
                r.startElement(elemName, typeCode, location, properties);
            }
        });
    }

    /**
     * Keep the namespace with the start tag.
     */
    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        pendingEvents.add(new Event() {
            @Override
            public void send(Receiver r) throws XPathException {
                r.namespace(namespaceBinding, properties);
            }
        });
    }

    /**
     * Add the attribute to the element being started.
     */
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        // The attribute is recorded on the node so that matches can test it when the element is
        // offered.
        pendingElement.addAttribute(attName, value);
        pendingEvents.add(new Event() {
            @Override
            public void send(Receiver r) throws XPathException {
                r.attribute(attName, typeCode, value, location, properties);
            }
        });
    }

    /**
     * Offer the element to the watches, and send its start tag to the receivers of the element.
     */
    public void startContent() throws XPathException {
        // The list is copied and cleared before the element is offered, so it starts empty for the
        // next start tag.
        List<Event> events = new ArrayList<Event>(pendingEvents);
        pendingEvents.clear();
        for (Receiver r : startParentNode(pendingElement, ExplicitLocation.UNKNOWN_LOCATION)) {
            for (Event e : events) {
                e.send(r);
            }
            // Each receiver gets the whole start tag, then startContent, before the next receiver
            // gets anything.
            r.startContent();
        }
    }

    /**
     * Pass the text on, and offer the text node to the watches.
     */
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.characters(chars, locationId, properties);
        }
        offerLeafNode(Type.TEXT, chars);
    }

    /**
     * Pass the comment on, and offer the comment node to the watches.
     */
    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.comment(content, locationId, properties);
        }
        offerLeafNode(Type.COMMENT, content);
    }

    /**
     * Pass a processing instruction on; it is not offered to the watches.
     */
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.processingInstruction(target, data, locationId, properties);
        }
    }

    /**
     * Pass the end of the element on, and tell the watches that selected it.
     */
    public void endElement() throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.endElement();
        }
        endParentNode();
    }

    /**
     * Pass the end of the document on, tell the watches that selected it, and close the watches the manager opened.
     */
    public void endDocument() throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.endDocument();
        }
        endParentNode();
        // This also closes opened watches that were added while no node was open. They belong to
        // no level, so endParentNode never closes them.
        for (Watch w : openedWatches) {
            w.close();
        }
        openedWatches.clear();
    }

    /**
     * Nothing to do at the end of the stream.
     */
    public void close() {
    }

    /**
     * Offer a started parent node to the watches, and return the receivers that are to get its
     * events.
     */

    private List<Receiver> startParentNode(FleetingParentNode node, Location location) throws XPathException {
        // The node is offered after its level is pushed, so watches added by the watches that
        // select it belong to it.
        Level level = new Level(node, levels.isEmpty() ? new ArrayList<Receiver>() : levels.peek().receivers);
        node.setParent(levels.isEmpty() ? null : levels.peek().node);
        levels.push(level);
        for (Watch w : offer(node)) {
            select(level, w, location);
        }
        // a watch added as the node started, anchored at it, may select the node itself
        for (int i = 0; i < level.scoped.size(); i++) {
            if (!terminator.isTerminated() && level.scoped.get(i).matches(node)) {
                select(level, level.scoped.get(i), location);
            }
        }
        return level.receivers;
    }

    private void select(Level level, Watch w, Location location) throws XPathException {
        // The watch is recorded as a selector before it is told of the start. Its receiver, if
        // any, is sent events from this node on.
        level.selectors.add(w);
        Receiver r = w.startSelectedParentNode(level.node, location);
        if (r != null) {
            level.receivers.add(r);
        }
    }

    /**
     * At the end of a parent node, tell the accumulator watches and the watches that belong to
     * the node and selected it, remove the watches that belong to it (closing those the manager
     * opened, which may read the accumulators' values after the node), then tell the other
     * watches that selected it.
     */

    private void endParentNode() throws XPathException {
        // Order matters. A watch that belongs to the node gets its end before it is closed, and a
        // watch closed here can read the accumulators' values after the node.
        Level level = levels.pop();
        for (Watch w : level.selectors) {
            if (endsFirst(level, w)) {
                w.endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
            }
        }
        for (Watch w : level.scoped) {
            watches.remove(w);
            // This is true only for watches the manager opened. Those added in a grouping scope,
            // or with open false, are only removed.
            if (openedWatches.remove(w)) {
                w.close();
            }
        }
        for (Watch w : level.selectors) {
            if (!endsFirst(level, w)) {
                w.endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
            }
        }
    }

    private static boolean endsFirst(Level level, Watch w) {
        return w instanceof AccumulatorWatch || level.scoped.contains(w);
    }

    /**
     * A leaf node is given to its selecting watches as an item. It has no start or end, and its
     * parent is the innermost open node.
     */
    private void offerLeafNode(int kind, CharSequence value) throws XPathException {
        FleetingNode node = new FleetingNode();
        node.setNodeKind(kind);
        node.setStringValue(value.toString());
        node.setParent(levels.peek().node);
        for (Watch w : offer(node)) {
            w.processItem(node);
        }
    }

    /**
     * Get the watches that select a node, unless the stream has been ended.
     */

    private List<Watch> offer(FleetingNode node) throws XPathException {
        List<Watch> selecting = new ArrayList<Watch>();
        // The loop runs over a copy, so watches added or removed during matches do not disturb it.
        // The terminator is checked before each watch, so once the stream is ended no more watches
        // are asked.
        for (Watch w : new ArrayList<Watch>(watches)) {
            if (!terminator.isTerminated() && w.matches(node)) {
                selecting.add(w);
            }
        }
        return selecting;
    }
}
