// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

public class Choose extends Expression {

    private static final OperandRole CHOICE_CONDITION = new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.INSPECTION);
    private static final OperandRole CHOICE_ACTION = new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.TRANSMISSION);

    private final Operand[] conditions;
    private final Operand[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = new Operand[conditions.length];
        this.actions = new Operand[actions.length];
        for (int i = 0; i < conditions.length; i++) {
            this.conditions[i] = new Operand(this, conditions[i], i == 0 ? OperandRole.INSPECT : CHOICE_CONDITION);
            this.actions[i] = new Operand(this, actions[i], CHOICE_ACTION);
        }
    }

    public int getNumberOfConditions() {
        return conditions.length;
    }

    public Expression getCondition(int i) {
        return conditions[i].getChildExpression();
    }

    public Expression getAction(int i) {
        return actions[i].getChildExpression();
    }

    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>();
        for (int i = 0; i < conditions.length; i++) {
            list.add(conditions[i]);
            list.add(actions[i]);
        }
        return list;
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] c = new Expression[conditions.length];
        Expression[] a = new Expression[actions.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = getCondition(i).copy(rebindings);
            a[i] = getAction(i).copy(rebindings);
        }
        // Only the retained static context is carried over; Saxon's copy also takes the location.
        Choose choose = new Choose(c, a);
        choose.setRetainedStaticContext(getRetainedStaticContext());
        return choose;
    }

    private Expression choose(XPathContext context) throws XPathException {
        for (int i = 0; i < conditions.length; i++) {
            if (getCondition(i).effectiveBooleanValue(context)) {
                return getAction(i);
            }
        }
        return null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Expression action = choose(context);
        return action == null ? null : action.evaluateItem(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression action = choose(context);
        return action == null ? EmptySequence.getInstance().iterate() : action.iterate(context);
    }

    public void process(XPathContext context) throws XPathException {
        Expression action = choose(context);
        if (action != null) {
            action.process(context);
        }
    }
}
