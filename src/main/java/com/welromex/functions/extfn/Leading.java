package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * Implement the saxon:leading() extension function: returns the items of the input
 * up to (not including) the first one for which the function is false
 */

public class Leading extends SystemFunction {

    /**
     * Evaluate the function, returning a lazily-evaluated sequence.
     *
     * @param context        the dynamic evaluation context
     * @param arguments      the actual arguments to be supplied
     * @return the result of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the
     *          expression
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // With one argument data() is used, so items are kept while their typed value has a true
        // effective boolean value.
        XPathContext c2 = context.newCleanContext();
        Function function = arguments.length == 2 ? (Function)arguments[1].head() :
                context.getConfiguration().makeSystemFunction("data", 1);
        // Evaluation is lazy: the function is called only as items are requested, and never after
        // the first false result.
        return SequenceTool.toLazySequence(new LeadingIterator(arguments[0].iterate(), function, c2));
    }

    private static class LeadingIterator implements SequenceIterator {
        private SequenceIterator base;
        private Function function;
        private XPathContext context;
        private boolean exhausted = false;
        private Sequence[] args = new Sequence[1];

        public LeadingIterator(SequenceIterator base, Function function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        /**
         * The first failing item is dropped and the base is closed. Later calls return null
         * without reading the base again. With data(), (1, 2, 0, 3) gives (1, 2).
         */
        public Item next() throws XPathException {
            if (exhausted) {
                return null;
            }
            Item next = base.next();
            if (next == null) {
                return null;
            }
            args[0] = next;
            boolean matches = ExpressionTool.effectiveBooleanValue(function.call(context, args).iterate());
            if (matches) {
                return next;
            } else {
                exhausted = true;
                base.close();
                return null;
            }
        }

        public void close() {
            base.close();
        }

        public int getProperties() {
            return 0;
        }
    }
}
