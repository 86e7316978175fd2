/*
 * Streams xsl:iterate on top of the for-each action. Opening emits the initially expression to the
 * outer context's output, then builds a fresh body context. Each selected item or node is handed
 * to the parent class, after which the tail-call info of the nearest major context is checked for
 * a break instruction. Once a break is seen, later events are ignored and the terminator is told
 * to stop. Closing emits the on-completion result only when no break happened.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * This class provides support for the xsl:iterate instruction in streaming mode.
 */

public class IterateAction extends ForEachAction {

    /**
     * Once set, this causes every later selection event to be dropped until close resets it.
     */
    boolean broken = false;
    Terminator terminator;

    public IterateAction(WatchManager watchManager, Expression expression, Feed result, XPathContext context) {
        super(watchManager, expression, result, context);
    }

    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Kept so that checkForBreak can end the stream once a break instruction is reached.
        this.terminator = terminator;
        XPathContext outerContext = getContext();
        // add the initially-instruction to the output, using the outer context's output rather than
        // the output of the following xsl:iterate.
        IterateInstr instr = (IterateInstr) getExpression();
        instr.getInitiallyExp().process(outerContext);
        makeBodyContext();
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (broken) {
            return null;
        } else {
            return super.startSelectedParentNode(node, locationId);
        }
    }

    public void processItem(Item it) throws XPathException {
        if (broken) {
            return;
        } else {
            super.processItem(it);
            checkForBreak();
        }
    }

     public void endSelectedParentNode(Location locationId)
	throws XPathException {
         if (broken) {
             return;
         } else {
             super.endSelectedParentNode(locationId);
         }
         checkForBreak();
     }

     /**
      * Climbs the caller chain to the first major context, where the evaluated body records its
      * tail-call info. A BreakInstr found there marks the loop as broken.
      */
     private void checkForBreak() throws XPathException {
         XPathContext c = getContext();
         while (!(c instanceof XPathContextMajor)) {
             c = c.getCaller();
         }
         XPathContextMajor cm = (XPathContextMajor) c;
         TailCallLoop.TailCallInfo tail = cm.getTailCallInfo();
         if (tail!= null && tail instanceof BreakInstr){
             broken = true;
             terminator.terminate();
         }
     }

    public void close() throws XPathException {
        // Output from on-completion is produced only when the loop ran to the end of its input
        // without a break.
        if (!broken) {
            IterateInstr instr = (IterateInstr) getExpression();
            Expression onCompletion = instr.getOnCompletion();
            SequenceIterator iter = onCompletion.iterate(getContext());
            processItems(iter, getResult());
        }
        // Cleared so that a reopened action starts out unbroken.
        broken = false;
        super.close();
    }
}
