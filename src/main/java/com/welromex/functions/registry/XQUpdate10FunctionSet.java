package com.welromex.functions.registry;

import com.welromex.ee.update.PendingUpdateListImpl;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The functions of XQuery Update 1.0: fn:put.
 */
public class XQUpdate10FunctionSet extends BuiltInFunctionSet {

    /**
     * Created once when the class loads, so fn:put is registered once.
     */
    private static final XQUpdate10FunctionSet THE_INSTANCE = new XQUpdate10FunctionSet();

    /**
     * Register fn:put.
     */
    protected XQUpdate10FunctionSet() {
        register("put", 2, 2, Put.class);
    }

    /**
     * Get the single instance of the function set.
     */
    public static XQUpdate10FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * fn:put($node, $uri): an updating function; its call adds to the pending update list the
     * storing of the node at the URI.
     */
    public static class Put extends SystemFunction {

        /**
         * Make the updating call, which hands node and URI to the pending update list.
         */
        @Override
        public Expression makeFunctionCall(Expression... arguments) {
            SystemFunctionCall call = new SystemFunctionCall(this, arguments) {
                // Returning true marks the call as updating. Without it, fn:put would be compiled
                // as an ordinary call and end in call() below.
                @Override
                public boolean isUpdatingExpression() {
                    return true;
                }

                // The list must be a PendingUpdateListImpl, or the cast fails. The node is
                // evaluated before the URI, and only the URI's string value is kept.
                @Override
                public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
                    ((PendingUpdateListImpl) pul).addPut(getArg(0).evaluateItem(context),
                            getArg(1).evaluateItem(context).getStringValue());
                }
            };
            // The call is built directly here, so the function's retained static context has to be
            // copied onto it by hand.
            call.setRetainedStaticContext(getRetainedStaticContext());
            return call;
        }

        /**
         * Refuse a call outside an updating expression (XUST0001).
         */
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Any invocation that does not go through the updating call made above fails here.
            throw new XPathException("fn:put is an updating function: it is evaluated through the pending update list", "XUST0001");
        }
    }
}
