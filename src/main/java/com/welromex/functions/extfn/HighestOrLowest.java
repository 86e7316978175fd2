/*
 * Returns the items of the first argument whose key is greatest, or smallest when the function is
 * called under the local name "lowest", and keeps every item that ties. Each item is passed to a
 * key function, which is the second argument or data#1 when there is only one argument. The first
 * item of the key result is compared with the best key so far, and the winners list is either
 * reset or extended. Tied items come back in input order.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implement the saxon:highest() and saxon:lowest() extension functions
 */

public class HighestOrLowest extends SystemFunction {

    /**
     * Evaluate the function.
     *
     * @param context        the dynamic evaluation context
     * @param arguments      the actual arguments to be supplied
     * @return the result of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the
     *          expression
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The key function runs in a clean context derived from the caller's context, not in the
        // caller's context itself.
        XPathContext c2 = context.newCleanContext();
        Configuration config = c2.getConfiguration();
        Function function;
        if (arguments.length == 2) {
            function = (Function) arguments[1].head();
        } else {
            // With data#1, the key of each item is its atomized value.
            function = config.makeSystemFunction("data", 1);
        }

        Sequence[] args = new Sequence[1];
        // A null maxSoFar means no item has been seen yet, so an empty input returns an empty
        // sequence.
        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<Item>();
        // Keys are compared with the default collation of the static context, and an unknown
        // collation name fails with FOCH0002.
        StringCollator collator = config.getCollation(getRetainedStaticContext().getDefaultCollationName());
        if (collator == null) {
            XPathException e = new XPathException("Unknown collation " + getRetainedStaticContext().getDefaultCollationName());
            e.setErrorCode("FOCH0002");
            throw e;
        }
        AtomicComparer comparer = new GenericAtomicComparer(collator, context);
        // DescendingComparer reverses the comparison, so the loop that keeps the greater key picks
        // the smallest one. With keys 3, 1, 1, the key 1 compares as greater than 3, and both
        // items with key 1 are kept.
        if (getFunctionName().getLocalPart().equals("lowest")) {
            comparer = new DescendingComparer(comparer);
        }
        SequenceIterator iter = arguments[0].iterate();
        Item next;
        while ((next = iter.next()) != null) {
            args[0] = next;
            Sequence key = function.call(c2, args);
            // Only the head of the key is checked, and any further items are ignored. An empty key
            // has a null head, which fails this test and raises XPTY0004.
            if (!(key.head() instanceof AtomicValue)) {
                throw new XPathException("Result of function supplied as second argument to " +
                        getFunctionName().getDisplayName() + " must be an atomic value", "XPTY0004");
            }
            AtomicValue keyVal = (AtomicValue) key.head();
            if (maxSoFar == null) {
                highestSoFar.add(next);
                maxSoFar = keyVal;
            } else {
                // A positive result replaces the winners, zero appends a tie, and a negative
                // result drops the item. Keys 2, 5, 5, 4 give [first], then [second], then
                // [second, third], and the 4 is ignored.
                int result = comparer.compareAtomicValues(keyVal, maxSoFar);
                if (result > 0) {
                    highestSoFar.clear();
                    highestSoFar.add(next);
                    maxSoFar = keyVal;
                } else if (result == 0) {
                    highestSoFar.add(next);
                }
            }
        }
        return new SequenceExtent(highestSoFar);
    }
}
