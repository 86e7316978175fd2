package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * A ForEachAction selects a set of nodes, and then for each such node, performs some operation on it.
 * The operation contain XSLT 3.0 streaming constructs, making it necessary to employ some event-driven scheme.
 */

public class ForEachAction extends ItemFeed {

    private WatchManager watchManager;

    private Expression action;      // The action to be performed for each selected item
    private Inversion inversion;        // Used to create a watch for each item if actionIsConsuming is true
    private boolean actionIsConsuming;  // TRUE if the action can't be done without making its own copy of the item
    protected XPathContext bodyContext;

    /**
     * Nesting depth of selected nodes whose consuming action is still in progress; only the
     * outermost entry flushes buffered output.
     */
    private Stack<Activation> activationStack = new Stack<Activation>();
    /**
     * Output of nested activations, held in selection order; each slot starts as an empty string
     * and is replaced by the captured sequence when its node ends.
     */
    private List<Sequence> valuesAwaitingOutput = new ArrayList<Sequence>(5);

    private SequenceWriter sequenceWriter;

    /**
     * One entry per selected parent node still open while a consuming action runs. sequence
     * indexes valuesAwaitingOutput, or is -1 for the outermost activation, which writes directly
     * to the result.
     */
    protected static class Activation {
        public int sequence;
        public boolean isDocumentNode;
        /**
         * Context the action runs in; for a nested activation it writes to a private
         * SequenceOutputter rather than the shared result.
         */
        public XPathContext context;
        public boolean matches;
        public Activation(int sequence) { this.sequence = sequence; }
    }

    public ForEachAction(WatchManager watchManager, Expression expression, Feed result, XPathContext context) {
        super(expression, result, context);
        this.watchManager = watchManager;
        action = ((ContextSwitchingExpression)expression).getActionExpression();
        actionIsConsuming = (Streamability.getSweep(action) == Sweep.CONSUMING);
    }

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    protected Inversion getInversion() {
        return inversion;
    }

    protected WatchManager getWatchManager() {
        return watchManager;
    }

    protected Expression getAction() {
        return action;
    }

    protected boolean isActionConsuming() {
        return actionIsConsuming;
    }

    protected XPathContext getBodyContext() {
        return bodyContext;
    }

    protected Stack<Activation> getActivationStack() {
        return activationStack;
    }

    protected List<Sequence> getValuesAwaitingOutput() {
        return valuesAwaitingOutput;
    }

    @Override
    public SequenceReceiver getReceiver() {
        // Created lazily and then reused, so every call returns the same writer.
        if (sequenceWriter==null) {
            sequenceWriter = new StreamingSequenceWriter(getPipelineConfiguration(), this);
        }
        return sequenceWriter;
    }


    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Built after super.open so that getContext() reflects the opened feed; the body context's
        // ManualIterator supplies the context item and position for each selection.
        makeBodyContext();
    }

    protected void makeBodyContext() {
        bodyContext = getContext().newMinorContext();
        ManualIterator iter = new ManualIterator();
        bodyContext.setCurrentIterator(iter);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (actionIsConsuming) {
            // Unless parallel processing is enabled, we now need to set up a watch for the subject node and its progeny
            Activation activation = startSelectedNode(node);
            Watch watch = inversion.getWatch(watchManager, activationFeed(activation), activation.context);
            watch.setAnchorNode(node);
            // No receiver is returned; the watch registered here receives the node's descendants
            // as the stream continues.
            watchManager.addWatch(watch, true);
            return null;

        } else {
            // The action can be performed, using random access if necessary, before the populating of the tree
            // containing the subject node is complete.
            ManualIterator iter = (ManualIterator)bodyContext.getCurrentIterator();
            iter.setContextItem(node);
            // Position advances once per selected item, so position() in the action counts
            // selections: 1, 2, 3 and so on.
            iter.incrementPosition();

            SequenceIterator stepIter = action.iterate(bodyContext);
            processItems(stepIter, getResult());

            return null;
        }
    }

    /**
     * Set up an Activation for an item (node or other item) that has been selected by the
     * "select" expression of the xsl:for-each
     * @param node the selected node
     * @return the created activation
     * @throws XPathException if failure occurs
     */

    private Activation startSelectedNode(FleetingNode node) throws XPathException {
        ManualIterator iter = (ManualIterator)bodyContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        // Each activation has its own focus: a nested node must not change that of an open one.
        XPathContext context = bodyContext.newMinorContext();
        context.setCurrentIterator(new ManualIterator(node, iter.position()));
        if (!activationStack.isEmpty()) {
            // Nested activation: capture its output separately so it can be emitted in order later
            SequenceReceiver out = new SequenceOutputter(getPipelineConfiguration());
            context.setReceiver(out);
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }

        // With no nested activations the list is empty and the index is -1, which is never used
        // because the outermost entry flushes rather than stores. A nested entry gets the index of
        // the placeholder it just added.
        Activation activation = new Activation(valuesAwaitingOutput.size() - 1);
        activation.context = context;
        activation.isDocumentNode = (node instanceof FleetingDocumentNode);
        activationStack.push(activation);
        return activation;
    }

    /**
     * The feed of an activation's watch: the shared result for the outermost activation, and for
     * a nested one the outputter of its own context, whose content is emitted in selection order.
     */
    private Feed activationFeed(Activation activation) {
        return activation.sequence < 0 ? new NoOpenOrCloseFeed(getResult(), activation.context)
                : new DecomposingFeed(activation.context.getReceiver());
    }

    public void processItem(Item it) throws XPathException {
        if (actionIsConsuming && it instanceof FleetingParentNode) {
            startSelectedNode((FleetingNode)it);
            Watch watch = inversion.getWatch(watchManager, activationFeed(activationStack.peek()), activationStack.peek().context);
            watch.open(Terminator.getInstance());
            watch.processItem(it);
            watch.close();
            // The item is already complete, so the watch is opened, fed and closed at once, and
            // the activation is ended straight away to keep the stack balanced.
            endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
        } else {
            XPathContext context = bodyContext;
            ManualIterator iterator = (ManualIterator)context.getCurrentIterator();
            iterator.setContextItem(it);
            iterator.incrementPosition();
            SequenceIterator iter = action.iterate(context);
            Feed parentFeed = getResult();
            Item item;
            while ((item = iter.next()) != null) {
                parentFeed.processItem(item);
            }
        }
    }

    public void endSelectedParentNode(Location locationId)
	throws XPathException {
        if (actionIsConsuming) {
            // Every consuming start pushes exactly one activation, so a start without a matching
            // end would leave the stack out of step.
            Activation activation = activationStack.pop();
            XPathContext context = activation.context;

            if (activationStack.isEmpty()) {
                // Flushed in the order the placeholders were added, so nested results come out in
                // selection order and not in completion order.
                for (Sequence aValuesAwaitingOutput : valuesAwaitingOutput) {
                    SequenceIterator iter = aValuesAwaitingOutput.iterate();
                    processItems(iter, getResult());
                }
                valuesAwaitingOutput.clear();
                
            } else {
                // Replace the output SequenceOutputter by a sequence consisting of its contents
                SequenceOutputter outputter = (SequenceOutputter)context.getReceiver();
                int seq = activation.sequence;
                Sequence contents = SequenceExtent.makeSequenceExtent(outputter.getList());
                outputter.close();
                // The placeholder at this activation's index is replaced, keeping its position
                // among earlier and later siblings.
                valuesAwaitingOutput.set(seq, contents);
            }
        }

    }

    public void close() throws XPathException {
        super.close();
    }
}
