// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class Block extends Expression {

    private final Operand[] operanda;

    public Block(Expression[] children) {
        operanda = new Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            operanda[i] = new Operand(this, children[i], OperandRole.SAME_FOCUS_ACTION);
        }
    }

    public static Expression makeBlock(List<Expression> list) {
        return list.size() == 1 ? list.get(0) : new Block(list.toArray(new Expression[0]));
    }

    public Operand[] getOperanda() {
        return operanda;
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(operanda);
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] children = new Expression[operanda.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = operanda[i].getChildExpression().copy(rebindings);
        }
        return new Block(children);
    }

    /**
     * This runs every child expression up front into a list. Saxon's block reads each child
     * lazily.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        for (Operand o : operanda) {
            IterateInstr.add(o.getChildExpression().iterate(context), result);
        }
        return new ListIterator(result);
    }

    public boolean equals(Object other) {
        return hasSameOperands((Expression) other);
    }

    public int hashCode() {
        return operandsHashCode();
    }
}
