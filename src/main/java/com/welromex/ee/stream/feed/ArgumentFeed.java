package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * The feed that evaluates a call of a built-in function over its streamed first argument, item by
 * item as the items arrive: each is offered to take(), which may pass it on unchanged, and
 * finish() gives what remains at the end. The other arguments are evaluated when the feed opens.
 * A selected parent node is offered at its start, and passed on with its events; where the
 * function needs the content of its items, a grounded copy is built from the events and offered
 * at the node's end instead. By default the items are kept, and the function is called on them
 * at the end.
 */

public class ArgumentFeed extends ItemFeed {

    /**
     * The arguments of the call other than the first, evaluated when the feed opens.
     */
    protected Sequence[] args;
    /**
     * The number of items taken so far.
     */
    protected int position;
    /**
     * The items kept so far.
     */
    protected final List<Item> kept = new ArrayList<Item>();
    private final boolean copies;
    /**
     * For each selected node still open, records whether it was passed on, so its end reaches the
     * result only if its start did; nested nodes push and pop in order.
     */
    private final Stack<Boolean> passed = new Stack<Boolean>();

    /**
     * Create the feed for a function call, writing to result; copies is true when the function
     * needs the content of its items.
     */

    public ArgumentFeed(Expression call, Feed result, XPathContext context, boolean copies) {
        super(call, result, context);
        this.copies = copies;
    }

    /**
     * Open the result, and evaluate the other arguments.
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        // There is one slot per argument; slot 0 stays null, filled on each call by the leading
        // values.
        args = new Sequence[call.getArity()];
        for (int i = 1; i < args.length; i++) {
            // The other arguments are evaluated once, when the feed opens, into extents that
            // take() can read again for each item; they see the context at open.
            args[i] = SequenceExtent.makeSequenceExtent(call.getArg(i).iterate(getContext()));
        }
    }

    /**
     * Take the next item of the streamed argument; return true to pass it on unchanged. By
     * default the item is kept.
     */

    protected boolean take(Item item) throws XPathException {
        kept.add(item);
        return false;
    }

    /**
     * Give what remains at the end; by default, the result of the function on the items kept.
     */

    protected void finish() throws XPathException {
        emit(call(SequenceExtent.makeSequenceExtent(kept)));
    }

    /**
     * Call the function with the given values as its first arguments and the others as evaluated.
     */

    protected Sequence call(Sequence... leading) throws XPathException {
        // Clone so the shared args keep slot 0 empty; leading values overwrite from slot 0, e.g.
        // two leading values fill slots 0 and 1.
        Sequence[] arguments = args.clone();
        System.arraycopy(leading, 0, arguments, 0, leading.length);
        return ((SystemFunctionCall) getExpression()).getTargetFunction().call(getContext(), arguments);
    }

    /**
     * Send the items of a value to the result.
     */

    protected void emit(Sequence value) throws XPathException {
        processItems(value.iterate(), getResult());
    }

    /**
     * Offer an item, passing it on if take() says so.
     */

    public void processItem(Item item) throws XPathException {
        // position counts every item offered, passed on or not, so within take() it is the 1-based
        // position of the item.
        position++;
        if (take(item)) {
            getResult().processItem(item);
        }
    }

    /**
     * Offer the node (or start its copy), passing it on with its events if take() says so.
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (copies) {
            // With copies the node is not offered yet: its events build a copy, which
            // endSelectedParentNode offers through processItem, where it is counted.
            return startCopy(node);
        }
        position++;
        // Counted and offered at its start, before its content arrives.
        passed.push(take(node));
        return passed.peek() ? getResult().startSelectedParentNode(node, locationId) : null;
    }

    /**
     * End a node passed on, or offer the finished copy.
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (copies) {
            processItem(endCopy());
        } else if (passed.pop()) {
            getResult().endSelectedParentNode(locationId);
        }
    }

    /**
     * Finish, and close the result.
     */

    @Override
    public void close() throws XPathException {
        // finish() runs before the result closes, so its final items still reach it.
        finish();
        super.close();
    }
}
