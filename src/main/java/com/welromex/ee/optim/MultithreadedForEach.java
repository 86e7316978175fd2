package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.NumericValue;

/**
 * An xsl:for-each whose action is evaluated for the selected items on several threads. The results
 * are delivered in the order of the selected items, as the single-threaded for-each gives them.
 */
public class MultithreadedForEach extends ForEach {

    /**
     * Create the instruction; threads gives the number of threads (all processors if null).
     */
    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        super(select, action, containsTailCall, threads);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression threads = getNumberOfThreadsExpression();
        MultithreadedForEach fe = new MultithreadedForEach(getSelectExpression().copy(rebindings),
                getActionExpression().copy(rebindings), false, threads == null ? null : threads.copy(rebindings));
        // The instruction flag is not a constructor argument, so it is carried over separately.
        fe.setInstruction(isInstruction());
        return fe;
    }

    /**
     * Evaluate the action for each selected item, each on a thread of a pool, each with its own
     * context whose focus is that item; the results are concatenated in the order of the items.
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression threadsExp = getNumberOfThreadsExpression();
        // The thread count is evaluated on each call and truncated to an integer; zero or a
        // negative count becomes one thread through Math.max.
        int threads = threadsExp == null ? Runtime.getRuntime().availableProcessors()
                : (int) ((NumericValue) threadsExp.evaluateItem(context)).longValue();
        // A new pool is made for every evaluation and shut down in the finally block.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(threads, 1));
        try {
            List<Future<List<Item>>> results = new ArrayList<Future<List<Item>>>();
            SequenceIterator select = getSelectExpression().iterate(context);
            int position = 0;
            for (Item item = select.next(); item != null; item = select.next()) {
                // Each item gets its own thread context, so threads never share a focus; positions
                // count from 1 in select order. The cast requires the caller's context to be a
                // minor context.
                XPathContextMajor c2 = XPathContextMajor.newThreadContext((XPathContextMinor) context);
                c2.setCurrentIterator(new ManualIterator(item, ++position));
                results.add(pool.submit(new Callable<List<Item>>() {
                    @Override
                    public List<Item> call() throws XPathException {
                        List<Item> out = new ArrayList<Item>();
                        SequenceIterator iter = getActionExpression().iterate(c2);
                        for (Item i = iter.next(); i != null; i = iter.next()) {
                            out.add(i);
                        }
                        return out;
                    }
                }));
            }
            List<Item> all = new ArrayList<Item>();
            // Waiting on the futures in submission order keeps the results in select order
            // whatever order the threads finish in. The first failing item in that order ends the
            // evaluation.
            for (Future<List<Item>> f : results) {
                all.addAll(f.get());
            }
            return new ListIterator(all);
        } catch (ExecutionException e) {
            // The action's own XPathException is unwrapped so the caller sees the original error;
            // any other cause is wrapped.
            throw e.getCause() instanceof XPathException ? (XPathException) e.getCause() : new XPathException(e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into an
            // XPathException.
            Thread.currentThread().interrupt();
            throw new XPathException(e);
        } finally {
            // Shutdown lets tasks already submitted run to the end, also after a failure, but
            // accepts no new ones.
            pool.shutdown();
        }
    }
}
