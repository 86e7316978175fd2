// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class ExpressionTool {

    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            iterator.close();
            return true;
        }
        if (first instanceof AtomicValue && iterator.next() == null) {
            return ((AtomicValue) first).effectiveBooleanValue();
        }
        throw new XPathException("Effective boolean value is not defined for this sequence", "FORG0006");
    }
}
