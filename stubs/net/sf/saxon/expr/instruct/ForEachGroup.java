// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import com.welromex.ee.stream.ManualGroupIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.AtomicValue;

public class ForEachGroup extends Expression implements ContextSwitchingExpression {

    public static final byte GROUP_BY = 0;
    public static final byte GROUP_ADJACENT = 1;

    private final Operand selectOp;
    private final Operand actionOp;
    private final Operand keyOp;
    private final byte algorithm;
    private final StringCollator collator;
    private final boolean composite;

    public ForEachGroup(Expression select, Expression action, byte algorithm, Expression key, StringCollator collator, boolean composite) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        keyOp = new Operand(this, key, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.algorithm = algorithm;
        this.collator = collator;
        this.composite = composite;
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getGroupingKey() {
        return keyOp.getChildExpression();
    }

    public byte getAlgorithm() {
        return algorithm;
    }

    public StringCollator getCollation() {
        return collator;
    }

    public boolean isComposite() {
        return composite;
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(selectOp, actionOp, keyOp);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContextMinor c = context.newMinorContext();
        FocusTrackingIterator items = new FocusTrackingIterator(getSelectExpression().iterate(context));
        c.setCurrentIterator(items);
        Map<Object, ManualGroupIterator> groups = new HashMap<Object, ManualGroupIterator>();
        List<ManualGroupIterator> order = new ArrayList<ManualGroupIterator>();
        for (Item item = items.next(); item != null; item = items.next()) {
            List<Object> values = new ArrayList<Object>();
            for (AtomicValue v : new AtomicArray(getGroupingKey().iterate(c))) {
                values.add(v.getXPathComparable(false, collator, context.getImplicitTimezone()));
            }
            // With GROUP_ADJACENT, an item whose key is empty is silently skipped here, and
            // several keys are each treated as a group in turn. Saxon instead raises XTTE1100 when
            // a non-composite adjacent key is empty or has more than one item.
            for (Object key : composite ? List.of(values) : new LinkedHashSet<Object>(values)) {
                ManualGroupIterator group = groups.get(key);
                if (group == null) {
                    if (algorithm == GROUP_ADJACENT) {
                        groups.clear();
                    }
                    group = new ManualGroupIterator(item, order.size() + 1);
                    group.startNewCurrentGroup(item);
                    groups.put(key, group);
                    order.add(group);
                } else {
                    group.appendToCurrentGroup(item);
                }
            }
        }
        List<Item> result = new ArrayList<Item>();
        for (ManualGroupIterator group : order) {
            XPathContextMajor body = context.newContext();
            body.setCurrentIterator(group);
            body.setCurrentGroupIterator(group);
            IterateInstr.add(getActionExpression().iterate(body), result);
        }
        return new ListIterator(result);
    }
}
