package com.welromex.ee.stream.watch;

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
 * node from the events of each node of the streamed document and dispatches it to the registered
 * watches: a watch that selects a parent node is told of its start and its end, and a Receiver it
 * returns is sent the node's events and those of its content; a leaf node is passed to the
 * watches that select it as an item. A watch added while a node starts sees only what follows.
 * Streaming is far larger than its callers; this is its smallest working form: document, element,
 * text and comment nodes are offered, other events only pass on to the receivers. Anchored
 * watches, grouping scopes and the accumulator values on the nodes come with the streaming issue
 * (issue 7).
 */

public class WatchManager implements Receiver {

    private PipelineConfiguration pipe;
    private XPathContext context;
    private StartTagBuffer startTagBuffer;
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;
    private final Terminator terminator = new Terminator();
    private final List<Watch> watches = new ArrayList<Watch>();
    /**
     * Watches that the manager opened, and closes at the end of the document.
     */
    private final List<Watch> openedWatches = new ArrayList<Watch>();
    /**
     * One entry per open document or element node, innermost last.
     */
    private final Stack<Level> levels = new Stack<Level>();

    private static class Level {
        /** Watches that selected the node, to be told of its end. */
        final List<Watch> selectors = new ArrayList<Watch>();
        /** Receivers sent the node's events: those of its selecting watches and its ancestors'. */
        final List<Receiver> receivers;

        Level(List<Receiver> inherited) {
            receivers = new ArrayList<Receiver>(inherited);
        }
    }

    /**
     * Create a watch manager for a pipeline.
     */

    public WatchManager(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /** Set the pipeline configuration. */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /** Get the pipeline configuration. */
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
     * of the document; otherwise the caller opens and closes it.
     */

    public void addWatch(Watch watch, boolean open) throws XPathException {
        watches.add(watch);
        if (open) {
            watch.open(terminator);
            openedWatches.add(watch);
        }
    }

    /** Nothing to do at the start of the stream. */
    public void open() {
    }

    /** Offer the document node to the watches. */
    public void startDocument(int properties) throws XPathException {
        FleetingParentNode node = new FleetingParentNode();
        node.setNodeKind(Type.DOCUMENT);
        for (Receiver r : startParentNode(node, ExplicitLocation.UNKNOWN_LOCATION)) {
            r.startDocument(properties);
        }
    }

    /** Offer the element node to the watches. */
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        FleetingParentNode node = new FleetingParentNode();
        node.setNodeKind(Type.ELEMENT);
        node.setNodeName(elemName);
        for (Receiver r : startParentNode(node, location)) {
            r.startElement(elemName, typeCode, location, properties);
        }
    }

    /** Pass the namespace on to the receivers of the element. */
    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.namespace(namespaceBinding, properties);
        }
    }

    /** Pass the attribute on to the receivers of the element. */
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.attribute(attName, typeCode, value, location, properties);
        }
    }

    /** Pass the end of the start tag on to the receivers of the element. */
    public void startContent() throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.startContent();
        }
    }

    /** Pass the text on, and offer the text node to the watches. */
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.characters(chars, locationId, properties);
        }
        offerLeafNode(Type.TEXT, chars);
    }

    /** Pass the comment on, and offer the comment node to the watches. */
    public void comment(CharSequence content, Location locationId, int properties) throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.comment(content, locationId, properties);
        }
        offerLeafNode(Type.COMMENT, content);
    }

    /** Pass a processing instruction on; it is not offered to the watches. */
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties)
            throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.processingInstruction(target, data, locationId, properties);
        }
    }

    /** Pass the end of the element on, and tell the watches that selected it. */
    public void endElement() throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.endElement();
        }
        endParentNode();
    }

    /** Pass the end of the document on, tell the watches that selected it, and close the watches the manager opened. */
    public void endDocument() throws XPathException {
        for (Receiver r : levels.peek().receivers) {
            r.endDocument();
        }
        endParentNode();
        for (Watch w : openedWatches) {
            w.close();
        }
        openedWatches.clear();
    }

    /** Nothing to do at the end of the stream. */
    public void close() {
    }

    /**
     * Offer a started parent node to the watches, and return the receivers that are to get its
     * events.
     */

    private List<Receiver> startParentNode(FleetingParentNode node, Location location) throws XPathException {
        Level level = new Level(levels.isEmpty() ? new ArrayList<Receiver>() : levels.peek().receivers);
        for (Watch w : new ArrayList<Watch>(watches)) {
            if (w.matches(node)) {
                level.selectors.add(w);
                Receiver r = w.startSelectedParentNode(node, location);
                if (r != null) {
                    level.receivers.add(r);
                }
            }
        }
        levels.push(level);
        return level.receivers;
    }

    private void endParentNode() throws XPathException {
        for (Watch w : levels.pop().selectors) {
            w.endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
        }
    }

    private void offerLeafNode(int kind, CharSequence value) throws XPathException {
        FleetingNode node = new FleetingNode();
        node.setNodeKind(kind);
        node.setStringValue(value.toString());
        for (Watch w : new ArrayList<Watch>(watches)) {
            if (w.matches(node)) {
                w.processItem(node);
            }
        }
    }
}
