package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * The streaming helper of one expression (an instruction or a function call): it gives the
 * expression's streamability and, in subclasses, its streamed evaluation. Without a subclass of its
 * own, an expression follows the general streamability rules.
 */

public abstract class StreamingAdjunct {

    /**
     * Set through setExpression; getConfiguration and computeStreamability dereference it, so
     * calling them before binding throws NullPointerException.
     */
    private Expression expression;

    /**
     * Bind the adjunct to its expression.
     */

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Get the expression the adjunct serves.
     */

    public Expression getExpression() {
        return expression;
    }

    /**
     * Get the configuration of the expression.
     */

    public Configuration getConfiguration() {
        return expression.getConfiguration();
    }

    /**
     * Compute the posture and sweep of the expression, adding reasons for a refusal to the list
     * (which may be null).
     */

    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Subclasses that only adjust the posture call this first and then change its result.
        return Streamability.generalStreamabilityRules(expression, expression.operands(), contextInfo, reasons);
    }
}
