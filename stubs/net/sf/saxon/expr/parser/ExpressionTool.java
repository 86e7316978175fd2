// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import java.util.List;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class ExpressionTool {

    public static void clearStreamabilityData(Expression exp) {
        exp.setStreamabilityData(null);
        for (Operand o : exp.operands()) {
            clearStreamabilityData(o.getChildExpression());
        }
    }

    public static void copyLocationInfo(Expression from, Expression to) {
        if (from != null && to != null && from.getLocation() != null) {
            to.setLocation(from.getLocation());
        }
    }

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

    public static Sequence eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        return SequenceExtent.makeSequenceExtent(exp.iterate(context));
    }

    /**
     * The sortAndDeduplicate flag is ignored and the result is always a new SlashExpression;
     * Saxon's version can also wrap the path so that it is sorted into document order when the
     * flag is set.
     */
    public static Expression makePathExpression(Expression start, Expression step, boolean sortAndDeduplicate) {
        return new SlashExpression(start, step);
    }

    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static boolean isLoopingReference(VariableReference reference, Binding binding) {
        Expression child = reference;
        for (Expression parent = child.getParentExpression(); parent != null && child != binding;
             child = parent, parent = parent.getParentExpression()) {
            Operand op = findOperand(parent, child);
            if (op != null && op.getOperandRole().isHigherOrder()) {
                return true;
            }
        }
        return false;
    }

    public static int allocateSlots(Expression exp, int nextFree, SlotManager frame) {
        if (exp instanceof LocalBinding) {
            ((LocalBinding) exp).setSlotNumber(nextFree++);
            if (frame != null) {
                frame.allocateSlotNumber(((LocalBinding) exp).getVariableQName());
            }
        }
        for (Operand o : exp.operands()) {
            nextFree = allocateSlots(o.getChildExpression(), nextFree, frame);
        }
        return nextFree;
    }

    public static Operand findOperand(Expression parentExpression, Expression childExpression) {
        for (Operand o : parentExpression.operands()) {
            if (o.getChildExpression() == childExpression) {
                return o;
            }
        }
        return null;
    }

    public static void gatherCalledFunctions(Expression exp, List<UserFunction> list) {
        if (exp instanceof UserFunctionCall && !list.contains(((UserFunctionCall) exp).getFunction())) {
            list.add(((UserFunctionCall) exp).getFunction());
        }
        for (Operand o : exp.operands()) {
            gatherCalledFunctions(o.getChildExpression(), list);
        }
    }

    public static boolean changesXsltContext(Expression exp) {
        if ((exp.getIntrinsicDependencies() & StaticProperty.DEPENDS_ON_XSLT_CONTEXT) != 0) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (changesXsltContext(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    public static int expressionSize(Expression exp) {
        int size = 1;
        for (Operand o : exp.operands()) {
            size += expressionSize(o.getChildExpression());
        }
        return size;
    }

    public static void rebindVariableReferences(Expression exp, Binding oldBinding, Binding newBinding) {
        if (exp instanceof VariableReference && ((VariableReference) exp).getBinding() == oldBinding) {
            ((VariableReference) exp).fixup(newBinding);
        }
        for (Operand o : exp.operands()) {
            rebindVariableReferences(o.getChildExpression(), oldBinding, newBinding);
        }
    }

    /**
     * Only body.optimize runs here, and compilation and extractGlobals are ignored; Saxon's
     * version can also promote subexpressions to global variables when extractGlobals is set.
     */
    public static Expression optimizeComponentBody(Expression body, Compilation compilation, ExpressionVisitor visitor,
                                                   ContextItemStaticInfo cisi, boolean extractGlobals) throws XPathException {
        return body.optimize(visitor, cisi);
    }

    public static boolean processExpressionTree(Expression root, Object result, ExpressionAction action) throws XPathException {
        if (action.process(root, result)) {
            return true;
        }
        for (Operand o : root.operands()) {
            if (processExpressionTree(o.getChildExpression(), result, action)) {
                return true;
            }
        }
        return false;
    }
}
