// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class NodeSetPattern extends Pattern {

    private final Expression selection;

    public NodeSetPattern(Expression selection) {
        this.selection = selection;
    }

    public Expression getSelectionExpression() {
        return selection;
    }

    public ItemType getItemType() {
        return selection.getItemType();
    }

    public int getDependencies() {
        return selection.getDependencies();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        SequenceIterator iter = selection.iterate(context);
        for (Item n = iter.next(); n != null; n = iter.next()) {
            // Compares object identity, whereas Saxon compares node identity, so two objects for
            // one node can match there but not here.
            if (n == item) {
                iter.close();
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object other) {
        return other instanceof NodeSetPattern && ((NodeSetPattern) other).selection.equals(selection);
    }

    public int hashCode() {
        return selection.hashCode();
    }
}
