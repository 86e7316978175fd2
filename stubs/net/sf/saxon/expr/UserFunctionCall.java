// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

public class UserFunctionCall extends Expression {

    private final UserFunction function;
    private final Operand[] arguments;
    private boolean beingInlined;

    public UserFunctionCall(UserFunction function, Expression[] args) {
        this.function = function;
        arguments = new Operand[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = new Operand(this, args[i], OperandRole.SAME_FOCUS_ACTION);
        }
    }

    public UserFunction getFunction() {
        return function;
    }

    public OperandArray getOperanda() {
        return new OperandArray(arguments);
    }

    /**
     * The context is ignored and the declaring component is always returned; Saxon's
     * UserFunctionCall looks the target up in the context through its binding slot when one is
     * set.
     */
    public Component getTargetComponent(XPathContext context) {
        return function.getDeclaringComponent();
    }

    public Sequence[] evaluateArguments(XPathContext context, boolean streamed) throws XPathException {
        Sequence[] args = new Sequence[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = streamed && i == 0 ? EmptySequence.getInstance() : SequenceExtent.makeSequenceExtent(getArg(i).iterate(context));
        }
        return args;
    }

    public Expression getArg(int n) {
        return arguments[n].getChildExpression();
    }

    public boolean isBeingInlined() {
        return beingInlined;
    }

    public void setBeingInlined(boolean inlined) {
        beingInlined = inlined;
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(arguments);
    }

    public ItemType getItemType() {
        return function.getBody().getItemType();
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] args = new Expression[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy(rebindings);
        }
        UserFunctionCall call = new UserFunctionCall(function, args);
        call.setRetainedStaticContext(getRetainedStaticContext());
        return call;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContextMajor c2 = new XPathContextMajor(context.getController());
        UserFunctionParameter[] params = function.getParameterDefinitions();
        Sequence[] args = evaluateArguments(context, false);
        for (int i = 0; i < params.length; i++) {
            c2.setLocalVariable(params[i].getLocalSlotNumber(), args[i]);
        }
        return function.getBody().iterate(c2);
    }
}
