package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * The streamed source-document instruction (xsl:source-document streamable="yes", and the vendor
 * stream() function as the optimizer rewrites it): it reads the document named by href as a
 * stream and evaluates its body, inverted, over the parse events. The body must be grounded, and
 * not free-ranging, with a striding document node as its context item. The document's parse events
 * pass a ContentDetector and a StartTagBuffer to a WatchManager, which drives the watches of the
 * accumulators it uses, then the StreamWatch of the inverted body.
 */

public class StreamInstr extends Expression {

    private final Operand hrefOp;
    private final Operand bodyOp;
    private final ParseOptions options;
    private Set<Accumulator> usedAccumulators;
    private Inversion inversion;

    /**
     * Create the instruction reading the document named by href with the given parse options,
     * and evaluating body with that document as the context item.
     */

    public StreamInstr(Expression href, Expression body, ParseOptions options) {
        hrefOp = new Operand(this, href, OperandRole.ABSORB);
        bodyOp = new Operand(this, body, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.options = options;
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(hrefOp, bodyOp);
    }

    /**
     * Set the accumulators whose values are computed while the document streams.
     */

    public void setUsedAccumulators(Set<Accumulator> accumulators) {
        usedAccumulators = accumulators;
    }

    /**
     * Check that the body is streamable under the given streamability level (0 means streaming is
     * off). Reasons for a refusal are added to the list; with reportErrors, a refusal is a static
     * error XTSE3430.
     */

    public boolean checkStreamability(List<String> reasons, int streamability, boolean reportErrors) throws XPathException {
        // Streaming switched off is a refusal like any other: the reason is recorded and, with
        // reportErrors, raised as XTSE3430.
        if (streamability == 0) {
            reasons.add("Streaming is disabled for this configuration");
        } else {
            // The body is judged with a striding document node as its context item, which is what
            // process feeds it.
            ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);
            PostureAndSweep ps = Streamability.getStreamability(bodyOp.getChildExpression(), info, reasons);
            // Both conditions are needed. A grounded result holds no streamed nodes, and a
            // free-ranging sweep cannot be evaluated in one pass.
            if (ps.getPosture() == Posture.GROUNDED && ps.getSweep() != Sweep.FREE_RANGING) {
                return true;
            }
            reasons.add("The body of the streamed instruction is not grounded, or is free-ranging");
        }
        if (reportErrors) {
            // The reasons are joined after the heading, e.g. "The streamed instruction is not
            // streamable. Streaming is disabled for this configuration".
            StringBuilder message = new StringBuilder("The streamed instruction is not streamable");
            for (String r : reasons) {
                message.append(". ").append(r);
            }
            throw new XPathException(message.toString(), "XTSE3430", getLocation());
        }
        return false;
    }

    /**
     * Evaluate the instruction, collecting the results of the body.
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The whole document is streamed before this returns. The results are collected in a list
        // and only then pulled.
        XPathContextMajor c2 = context.newContext();
        SequenceOutputter out = new SequenceOutputter(context.getController().makePipelineConfiguration());
        c2.setReceiver(out);
        process(c2);
        return new ListIterator(out.getList());
    }

    /**
     * Evaluate the instruction: stream the document named by href through the inverted body,
     * whose results go to the context's receiver.
     */

    @Override
    public void process(XPathContext context) throws XPathException {
        // The inversion is made here if prepareForStreaming has not made it. This path never
        // checks streamability itself.
        if (inversion == null) {
            inversion = Inversion.invertExpression(bodyOp.getChildExpression(), false);
        }
        XPathContextMajor c2 = context.newContext();
        WatchManager wm = new WatchManager(context.getController().makePipelineConfiguration());
        wm.setXPathContext(c2);
        // Accumulator watches are set up before the body's StreamWatch is added. With no used
        // accumulators, none are computed.
        if (usedAccumulators != null) {
            wm.setAccumulatorWatchMap(AccumulatorRegistryEE.registerSelectedAccumulators(wm, usedAccumulators));
        }
        // Events pass through ContentDetector, then StartTagBuffer, then the WatchManager. The
        // manager also gets the buffer so its watches can read buffered start tags.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);
        wm.addWatch(new StreamWatch(inversion, wm, c2), true);
        // href is evaluated in the caller's context, after all watches are in place.
        String href = hrefOp.getChildExpression().evaluateItem(context).getStringValue();
        DocumentFn.sendDoc(href, null, c2, getLocation(), new ContentDetector(stb), options);
    }

    /**
     * Prepare the instruction for streamed evaluation in a package: if the body is streamable it
     * is inverted and this instruction is returned; otherwise the unstreamed equivalent,
     * for-each(doc(href)) body, is returned in its place.
     */

    public Expression prepareForStreaming(PackageData pd) throws XPathException {
        List<String> reasons = new ArrayList<String>();
        // With reportErrors false a refusal never throws; it selects the unstreamed form instead,
        // and the reasons are dropped.
        if (checkStreamability(reasons, pd.getConfiguration().getStreamability(), false)) {
            inversion = Inversion.invertExpression(bodyOp.getChildExpression(), false);
            return this;
        }
        Expression doc = SystemFunction.makeCall("doc", getRetainedStaticContext(), hrefOp.getChildExpression());
        // Fallback: the body runs once with the whole document built in memory as its context
        // item.
        return new ForEach(doc, bodyOp.getChildExpression());
    }
}
