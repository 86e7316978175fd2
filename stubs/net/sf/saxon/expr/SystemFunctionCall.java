// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final Operand[] arguments;

    public SystemFunctionCall(SystemFunction target, Expression[] args) {
        this.target = target;
        arguments = new Operand[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = new Operand(this, args[i], target.getOperandRole(i));
        }
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public StructuredQName getFunctionName() {
        return target.getFunctionName();
    }

    public int getArity() {
        return arguments.length;
    }

    public Expression getArg(int n) {
        return arguments[n].getChildExpression();
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(arguments);
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy(rebindings);
        }
        SystemFunctionCall call = new SystemFunctionCall(target, args);
        call.setRetainedStaticContext(getRetainedStaticContext());
        return call;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] args = new Sequence[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = SequenceExtent.makeSequenceExtent(getArg(i).iterate(context));
        }
        return target.call(context, args).iterate();
    }

    /**
     * Another object type can throw ClassCastException here, while Saxon's equals returns false.
     */
    public boolean equals(Object other) {
        return hasSameOperands((Expression) other) && ((SystemFunctionCall) other).target.getClass() == target.getClass();
    }

    public int hashCode() {
        return operandsHashCode();
    }
}
