/*
 * Builds a map from keys to the items that produced them. Each item of the first argument is
 * passed to the function given as the second argument, and the result is atomized. Every atomic
 * value in that result becomes a key, and the item is added under it in input order. An item whose
 * result holds the same key twice is stored twice under that key.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

/**
 * Implement the saxon:index() extension function
 */

public class Index extends SystemFunction {

    /**
     * Evaluate the function, returning a map from keys to the items having those keys.
     *
     * @param context        the dynamic evaluation context
     * @param arguments      the actual arguments to be supplied
     * @return the result of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the
     *          expression
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // A wrapped Evaluate.PreparedExpression is rejected with its own message before the
        // general function-item check.
        Item arg1 = arguments[1].head();
        if (arg1 instanceof ObjectValue && ((ObjectValue) arg1).getObject() instanceof Evaluate.PreparedExpression) {
            throw new XPathException("The function saxon:index() has changed to expect a function as its second argument");
        } else if (arg1 instanceof Function) {
            Function function = (Function) arg1;
            // A fresh map is built for each call and filled in place through initialPut before
            // being returned.
            HashTrieMap imap = new HashTrieMap();
            Sequence[] functionArgs = new Sequence[1];
            SequenceIterator iter = arguments[0].iterate();
            Item next;
            while ((next = iter.next()) != null) {
                functionArgs[0] = next;
                Sequence keys = function.call(context, functionArgs);
                // Atomizing turns node results into typed values, which is why each key can be
                // cast to AtomicValue.
                SequenceIterator keyIterator = new AtomizingIterator(keys.iterate());
                AtomicValue key;
                while ((key = (AtomicValue) keyIterator.next()) != null) {
                    Sequence existingVal = imap.get(key);
                    // The first item for a key is stored as the item itself, the second turns the
                    // entry into a Chain of both, and later items append to that Chain. Items a,
                    // b, c with key "x" give a, then Chain(a,b), then Chain(a,b,c).
                    if (existingVal == null) {
                        imap.initialPut(key, next);
                    } else {
                        if (existingVal instanceof Chain) {
                            ((Chain) existingVal).append(next);
                        } else {
                            List<GroundedValue> list = new ArrayList<GroundedValue>();
                            list.add(SequenceTool.toGroundedValue(existingVal));
                            // Chain takes grounded values, so an item that is not already grounded
                            // is converted first.
                            list.add(next instanceof GroundedValue ? (GroundedValue) next : SequenceTool.toGroundedValue(next));
                            imap.initialPut(key, new Chain(list));
                        }
                    }
                }
            }
            return imap;
        } else {
            // Any second argument that is not a function item, and not the wrapped expression case
            // above, ends here.
            XPathException err = new XPathException("Second argument of saxon:index must be a function item");
            err.setXPathContext(context);
            throw err;
        }
    }
}
