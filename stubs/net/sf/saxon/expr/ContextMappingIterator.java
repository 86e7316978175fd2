// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ContextMappingIterator<T extends Item> implements SequenceIterator {

    private final ContextMappingFunction action;
    private final XPathContext context;
    private final FocusIterator base;
    private SequenceIterator results;

    public ContextMappingIterator(ContextMappingFunction action, XPathContext context) {
        this.action = action;
        this.context = context;
        base = context.getCurrentIterator();
    }

    @SuppressWarnings("unchecked")
    public T next() throws XPathException {
        while (true) {
            Item next = results == null ? null : results.next();
            if (next != null) {
                return (T) next;
            } else if (base.next() == null) {
                return null;
            }
            results = action.map(context);
        }
    }
}
