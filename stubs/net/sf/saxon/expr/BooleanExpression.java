// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.List;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

public abstract class BooleanExpression extends BinaryExpression {

    public BooleanExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    protected OperandRole getOperandRole(int arg) {
        return OperandRole.INSPECT;
    }

    public static void listAndComponents(Expression exp, List<Expression> list) {
        if (exp instanceof BooleanExpression && ((BooleanExpression) exp).getOperator() == Token.AND) {
            listAndComponents(((BooleanExpression) exp).getLhsExpression(), list);
            listAndComponents(((BooleanExpression) exp).getRhsExpression(), list);
        } else {
            list.add(exp);
        }
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }
}
