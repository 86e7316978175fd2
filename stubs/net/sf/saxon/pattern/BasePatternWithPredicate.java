// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class BasePatternWithPredicate extends Pattern implements PatternWithPredicate {

    private final Pattern basePattern;
    private final Expression predicate;

    public BasePatternWithPredicate(Pattern basePattern, Expression predicate) {
        this.basePattern = basePattern;
        this.predicate = predicate;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Expression getPredicate() {
        return predicate;
    }

    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!basePattern.matches(item, context)) {
            return false;
        }
        XPathContextMinor c = context.newMinorContext();
        FocusTrackingIterator focus = new FocusTrackingIterator(item.iterate());
        focus.next();
        c.setCurrentIterator(focus);
        return predicate.effectiveBooleanValue(c);
    }
}
