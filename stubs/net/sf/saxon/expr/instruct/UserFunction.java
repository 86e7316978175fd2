// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.value.SequenceType;

public class UserFunction {

    /**
     * Only PROACTIVE exists in this stub; Saxon's Determinism enum also has other values.
     */
    public enum Determinism { PROACTIVE }

    private StructuredQName functionName;
    private Expression body;
    private UserFunctionParameter[] parameterDefinitions = new UserFunctionParameter[0];
    private RetainedStaticContext retainedStaticContext;
    private Location location;
    private FunctionStreamability declaredStreamability = FunctionStreamability.UNCLASSIFIED;
    private Determinism determinism = Determinism.PROACTIVE;
    private Boolean inlineable;

    private Component declaringComponent;

    /**
     * Here a missing component is made lazily as PRIVATE; Saxon returns the component that was set
     * on the function.
     */
    public Component getDeclaringComponent() {
        if (declaringComponent == null) {
            declaringComponent = Component.makeComponent(this, Visibility.PRIVATE, null, null);
        }
        return declaringComponent;
    }

    /**
     * A new SlotManager holding only the parameters is built on each call; Saxon keeps one stored
     * frame map for the whole body.
     */
    public SlotManager getStackFrameMap() {
        SlotManager map = new SlotManager();
        for (UserFunctionParameter p : parameterDefinitions) {
            map.allocateSlotNumber(p.getVariableQName());
        }
        return map;
    }

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public UserFunctionParameter[] getParameterDefinitions() {
        return parameterDefinitions;
    }

    public void setParameterDefinitions(UserFunctionParameter[] params) {
        parameterDefinitions = params;
    }

    public SequenceType getArgumentType(int n) {
        return parameterDefinitions[n].getRequiredType();
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public Location getLocation() {
        return location;
    }

    public FunctionStreamability getDeclaredStreamability() {
        return declaredStreamability;
    }

    public void setDeclaredStreamability(FunctionStreamability streamability) {
        declaredStreamability = streamability;
    }

    public Determinism getDeterminism() {
        return determinism;
    }

    public Boolean isInlineable() {
        return inlineable;
    }

    public void setInlineable(boolean inlineable) {
        this.inlineable = inlineable;
    }

    /**
     * Always false in this stub; Saxon reports whether the function was declared as a memo
     * function.
     */
    public boolean isMemoFunction() {
        return false;
    }
}
