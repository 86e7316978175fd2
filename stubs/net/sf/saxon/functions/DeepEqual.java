// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class DeepEqual {

    public static boolean deepEqual(SequenceIterator op1, SequenceIterator op2, AtomicComparer comparer,
                                    XPathContext context, int flags) throws XPathException {
        while (true) {
            Item a = op1.next();
            Item b = op2.next();
            if (a == null || b == null) {
                return a == b;
            }
            // Any item that is not atomic, such as a node, makes this stub return false, unlike
            // Saxon, which compares nodes structurally; flags are ignored.
            if (!(a instanceof AtomicValue && b instanceof AtomicValue
                    && comparer.comparesEqual((AtomicValue) a, (AtomicValue) b))) {
                return false;
            }
        }
    }
}
