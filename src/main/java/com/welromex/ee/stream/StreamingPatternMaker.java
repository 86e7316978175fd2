package com.welromex.ee.stream;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Turns a path that selects streamed nodes into the pattern a watch uses to recognise those nodes
 * as they pass. The path starts at the streamed node (the context item, the root of a streamed
 * document, the streamed first parameter of a function body, or the members of the current group)
 * and goes down by child and descendant steps; the pattern matches beneath the watch's anchor node.
 */

public class StreamingPatternMaker {

    /**
     * Make the pattern for a select expression, or return null if it is not such a path. The
     * origin is the pattern for the start of the path; null means the anchor node.
     */

    public static Pattern makeStreamingPattern(Expression select, Configuration config, Pattern origin) {
        // With no origin the path starts at the watch's anchor node.
        Pattern start = origin == null ? new AnchorPattern() : origin;
        // These expressions are the start of a path and select the start node itself.
        if (select instanceof ContextItemExpression || select instanceof RootExpression || isStreamedParameter(select)
                || select.isCallOn(CurrentGroup.class)) {
            return start;
        }
        // In a path, the right-hand side is the last step. The left-hand side is built
        // recursively, so a/b/c gives nested patterns.
        Expression step = select instanceof SlashExpression ? ((SlashExpression) select).getRhsExpression() : select;
        if (!(step instanceof AxisExpression)) {
            return null;
        }
        byte axis = ((AxisExpression) step).getAxis();
        Pattern upper = step == select ? start : makeStreamingPattern(((SlashExpression) select).getLhsExpression(), config, origin);
        // Steps on any other axis, or a left side that is not such a path, give no pattern.
        if (upper == null || axis != AxisInfo.CHILD && axis != AxisInfo.DESCENDANT) {
            return null;
        }
        // For example, child::a/descendant::b matches b with some ancestor a whose parent is the
        // anchor.
        return new AncestorQualifiedPattern(new NodeTestPattern(((AxisExpression) step).getNodeTest()), upper,
                axis == AxisInfo.CHILD ? AxisInfo.PARENT : AxisInfo.ANCESTOR);
    }

    /**
     * Ask whether an expression refers to the first parameter of a function, which streams when
     * the function is declared streamable.
     */

    static boolean isStreamedParameter(Expression exp) {
        // Slot 0 is the first parameter. This check does not look at the function's declared
        // streamability.
        return exp instanceof VariableReference && ((VariableReference) exp).getBinding() instanceof UserFunctionParameter
                && ((UserFunctionParameter) ((VariableReference) exp).getBinding()).getLocalSlotNumber() == 0;
    }
}
