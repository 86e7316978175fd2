package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * The streamability analysis: the posture and sweep of each expression under the streamability
 * rules, kept on the expression once known, and the rewrites that make some expressions
 * streamable. Streaming is far larger than its callers: the rules and rewrites get their smallest
 * working form with the streaming issue (issue 7); until then only posture and sweep recorded on
 * an expression are known here.
 */

public class Streamability {

    /**
     * Get the posture and sweep of an expression in a given context. Where the expression is not
     * streamable, the reasons are added to the list (which may be null).
     */

    public static PostureAndSweep getStreamability(Expression exp, ContextItemStaticInfo contextInfo, List<String> reasons) {
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        if (ps == null) {
            throw new UnsupportedOperationException("streamability analysis");
        }
        return ps;
    }

    /**
     * Get the posture and sweep already recorded on an expression, or null if none is.
     */

    public static PostureAndSweep getPostureAndSweepIfKnown(Expression exp) {
        return (PostureAndSweep) exp.getStreamabilityData();
    }

    /**
     * Record the posture and sweep of an expression (ExpressionTool.clearStreamabilityData
     * removes it again).
     */

    public static void setPostureAndSweep(Expression exp, PostureAndSweep ps) {
        exp.setStreamabilityData(ps);
    }

    /**
     * Rewrite "for $x in S return E" as the streamable mapping expression "S ! E'", or return
     * null if it cannot be done.
     */

    public static Expression rewriteForExpressionAsMappingExpression(ForExpression expr) {
        throw new UnsupportedOperationException("streaming rewrite");
    }

    /**
     * Rewrite "some/every $x in S satisfies P" as a streamable filter expression over S, or return
     * null if it cannot be done.
     */

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression expr) {
        throw new UnsupportedOperationException("streaming rewrite");
    }
}
