package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct handling the part of a Streamable Function Call that handles the streaming argument
 */

public class AbsorbingFunctionCallAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Compute the streamability of the subexpression.
     * @param contextInfo the static context information
     * @param reasons      if the expression is not streamable, add reasons to this list
     * @return the streamability item, representing the streamability of this
     *         expression, plus the type of motion performed on the streamed node
     */

    @Override
    public PostureAndSweep computeStreamability(
            ContextItemStaticInfo contextInfo,
            List<String> reasons) {
        // A private list is used when the caller passes null, so the reasons can be added later
        // without null checks.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();

        // The usages are set on a copy, so the call's own operands are not changed by the
        // tentative usages below.
        Operand[] operanda = exp.getOperanda().copy();

        // If the function is streamable, then the first argument must be posture TRANSMISSION,
        // other arguments are usually not, but may be more tidily classified as INSPECTION or FILTRAION

        operanda[0].setUsage(OperandUsage.TRANSMISSION);
        // Argument zero is the streamed argument; the usage of every other argument is derived
        // from its declared primary type.
        for (int i = 1; i < operanda.length; i++) {
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }

        PostureAndSweep first = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A crawling first argument may deliver nested nodes, which an absorbing function cannot
        // consume in one pass, so the call is rejected at once.
        if (first.getPosture() == Posture.CRAWLING) {
            reasons.add("The first argument to a function with streamability=" +
                    "absorbing must not have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Override the usage computed above for argument zero so that the correct error
        // will be produced if the streaming argument is not pre-descending

        operanda[0].setUsage(OperandUsage.ABSORPTION);

        // The rules read the usages set on the copy above.
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // A null pattern means the first argument cannot be turned into a streaming pattern; then
        // the watch of the first argument, if it has one, feeds the call.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    AbsorbingFunctionCallAction action = new AbsorbingFunctionCallAction(AbsorbingFunctionCallAdjunct.this.getExpression(), out, context);
                    action.setWatchManager(watchManager);
                    return new Trigger(selection, action, context);
                }
            };
        } else {
            return super.getWatchMaker(forGrouping);
        }
    }

    private static class AbsorbingFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;

        public AbsorbingFunctionCallAction(Expression functionCall, Feed out, XPathContext context) {
            super(functionCall, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);

            UserFunctionCall exp = (UserFunctionCall) getExpression();
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            // The function body is inverted before the stack frame is set up, so getInversion in
            // start() has something to return.
            targetFunction.makeInversion();

            localContext = getContext().newContext();

            localContext.setCurrentComponent(target);

            // The arguments are evaluated once, when the feed opens; argument zero is later
            // replaced by each streamed node or item.
            Sequence[] args = exp.evaluateArguments(getContext(), true);

            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);

            started = false;
        }

        @Override
        public SequenceReceiver getReceiver() {
            return super.getReceiver();
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location id) throws XPathException {
            // Slot 0 of the stack frame holds the streamed argument and is overwritten with each
            // selected node.
            localContext.setLocalVariable(0, node);
            start();
            // The inner watch is anchored to this node and stays registered until
            // endSelectedParentNode removes it.
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            // Returning null means no receiver for the node's content is handed back; the
            // registered inner watch handles the descendants instead.
            return null;
        }

        private void start() throws XPathException {
            // The started flag ensures the inner watch is created and opened only once, whether
            // the first event is a node, an item, or close().
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResult(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        @Override
        public void processItem(Item item) throws XPathException {
            // After a failure, further items are dropped.
            if (!hasFailed()) {
                localContext.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().processItem(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location id) throws XPathException {
            watchManager.removeWatch(innerWatch);
        }


        @Override
        public void close() throws XPathException {
            // start() is called here so that the inner watch exists and is closed even when no
            // node or item ever arrived, for example with an empty input.
            start();
            innerWatch.close();
            super.close();
        }
    }


    /**
     * Build an action to be performed when an absorbed stream is detected
     *
     * @param watchManager the watch manager responsible for the event
     * @param out          the receiver to which the results are to be written
     * @param context      the XPath context at the time the watch is reigstered
     * @return the Feed action required
     * @throws XPathException
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        AbsorbingFunctionCallAction feed = new AbsorbingFunctionCallAction(getExpression(), out, context);
        feed.setWatchManager(watchManager);
        return feed;

    }
}
