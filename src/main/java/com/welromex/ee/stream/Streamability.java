package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.AbsorbingFunctionCallAdjunct;
import com.welromex.ee.stream.adjunct.DocumentSorterAdjunct;
import com.welromex.ee.stream.adjunct.MergeInstrAdjunct;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.Type;

/**
 * The streamability analysis: the posture and sweep of each expression under the streamability
 * rules, kept on the expression once known, and the rewrites that make some expressions
 * streamable. Expressions with a streaming adjunct (document sorting, xsl:merge, calls of
 * absorbing functions, the built-in functions StreamerMap names) are judged by it. Streaming is
 * far larger than its callers; this is its smallest working form: the context item and root, the
 * first parameter of a function body, the child, descendant, attribute, parent and ancestor axes,
 * expressions that change the focus (paths, for-each and the like), filters, and the general
 * rules over the operand usages for every other expression.
 */

public class Streamability {

    /**
     * The context assumed by getPosture and getSweep when nothing is recorded yet: any item type,
     * striding.
     */
    private static final ContextItemStaticInfo STRIDING_CONTEXT =
            new ContextItemStaticInfoEE(AnyItemType.getInstance(), false, Posture.STRIDING);

    /**
     * Get the posture and sweep of an expression in a given context. Where the expression is not
     * streamable, the reasons are added to the list (which may be null).
     */

    public static PostureAndSweep getStreamability(Expression exp, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // The first analysis is recorded on the expression and returned for every later context. A
        // different context gives the old answer until ExpressionTool.clearStreamabilityData
        // removes it.
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        if (ps == null) {
            ps = analyse(exp, contextInfo, reasons);
            // Refusals are recorded too, so asking again returns ROAMING_AND_FREE_RANGING without
            // adding the reasons again.
            setPostureAndSweep(exp, ps);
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
     * Get the posture of an expression: the recorded one, or else that of the expression applied
     * to a striding context node.
     */

    public static Posture getPosture(Expression exp) {
        // Reasons go to a throwaway list; only the posture is kept.
        return getStreamability(exp, STRIDING_CONTEXT, new ArrayList<String>()).getPosture();
    }

    /**
     * Get the sweep of an expression: the recorded one, or else that of the expression applied to
     * a striding context node.
     */

    public static Sweep getSweep(Expression exp) {
        return getStreamability(exp, STRIDING_CONTEXT, new ArrayList<String>()).getSweep();
    }

    /**
     * Get the pattern that matches the streamed nodes an expression selects, or null if there is
     * none.
     */

    public static Pattern toStreamingPattern(Expression exp, Configuration config) {
        return StreamingPatternMaker.makeStreamingPattern(exp, config, null);
    }

    /**
     * Get the streaming adjunct of an expression, bound to it, or null if it has none.
     */

    static StreamingAdjunct getAdjunct(Expression exp) {
        // The checks run in order, so a DocumentSorter or MergeInstr is never looked up by
        // function class. System functions are looked up by the simple class name of their target
        // function.
        StreamingAdjunct adjunct = exp instanceof DocumentSorter ? new DocumentSorterAdjunct()
                : exp instanceof MergeInstr ? new MergeInstrAdjunct()
                : exp instanceof UserFunctionCall
                        && ((UserFunctionCall) exp).getFunction().getDeclaredStreamability() == FunctionStreamability.ABSORBING
                        ? new AbsorbingFunctionCallAdjunct()
                : exp instanceof SystemFunctionCall
                        ? StreamerMap.getStreamingAdjunct(((SystemFunctionCall) exp).getTargetFunction().getClass().getSimpleName())
                : null;
        if (adjunct != null) {
            adjunct.setExpression(exp);
        }
        return adjunct;
    }

    private static PostureAndSweep analyse(Expression exp, ContextItemStaticInfo info, List<String> reasons) {
        // A context that carries no posture is taken as grounded.
        Posture context = info instanceof ContextItemStaticInfoEE
                ? ((ContextItemStaticInfoEE) info).getContextItemPosture() : Posture.GROUNDED;
        StreamingAdjunct adjunct = getAdjunct(exp);
        if (adjunct != null) {
            // An adjunct overrides every rule below, including those for the context item and
            // axes.
            return adjunct.computeStreamability(info, reasons);
        } else if (exp instanceof ContextItemExpression
                || exp instanceof RootExpression && NodeKindTest.DOCUMENT.equals(info.getItemType())) {
            // the root of a document node is the node itself
            return new PostureAndSweep(context, Sweep.MOTIONLESS);
        } else if (StreamingPatternMaker.isStreamedParameter(exp)) {
            // only the body of a function declared streamable is analysed, and its first parameter streams
            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
        } else if (context == Posture.GROUNDED && (exp instanceof RootExpression || exp instanceof AxisExpression)) {
            // From a grounded context no streamed node is reached, whatever the axis.
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        } else if (exp instanceof RootExpression) {
            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
        } else if (exp instanceof AxisExpression) {
            return axisRules(((AxisExpression) exp).getAxis(), context, reasons);
        } else if (exp instanceof ContextSwitchingExpression) {
            ContextSwitchingExpression cse = (ContextSwitchingExpression) exp;
            PostureAndSweep select = getStreamability(cse.getSelectExpression(), info, reasons);
            // The action's focus is the select's item type and posture.
            PostureAndSweep action = getStreamability(cse.getActionExpression(), newFocus(cse.getSelectExpression(), select), reasons);
            if (!streamable(select) || !streamable(action)) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (exp instanceof ForEachGroup && consumesContextItem(cse.getActionExpression())) {
                // the watches of the body are handed on to every member of its group
                return refuse(reasons, "The body of " + exp.toShortString()
                        + " consumes the context item other than through current-group()");
            } else if (exp instanceof ForEachGroup && select.getPosture() != Posture.GROUNDED
                    && getStreamability(((ForEachGroup) exp).getGroupingKey(), newFocus(cse.getSelectExpression(), select),
                            reasons).getSweep() != Sweep.MOTIONLESS) {
                // the key is computed when a member starts, before its content has been read
                return refuse(reasons, "The grouping key of " + exp.toShortString() + " must be motionless");
            }
            Posture p = select.getPosture();
            // Nodes reached climbing or crawling may only be inspected, not consumed, by the
            // action.
            if (p != Posture.GROUNDED && p != Posture.STRIDING && action.getSweep() != Sweep.MOTIONLESS) {
                return refuse(reasons, "The action of " + exp.toShortString() + " consumes nodes selected with "
                        + p.name().toLowerCase() + " posture");
            }
            // A striding step under a crawling select still yields nested nodes, so crawling is
            // kept. For example, descendant::a/child::b is crawling, and child::a/child::b is
            // striding and consuming.
            return new PostureAndSweep(p == Posture.CRAWLING && action.getPosture() == Posture.STRIDING
                    ? p : action.getPosture(), Sweep.wider(select.getSweep(), action.getSweep()));
        } else if (exp instanceof FilterExpression) {
            Expression base = ((FilterExpression) exp).getSelectExpression();
            PostureAndSweep select = getStreamability(base, info, reasons);
            PostureAndSweep predicate = getStreamability(((FilterExpression) exp).getFilter(), newFocus(base, select), reasons);
            if (!streamable(select) || !streamable(predicate)) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (select.getPosture() != Posture.GROUNDED && predicate.getSweep() != Sweep.MOTIONLESS) {
                return refuse(reasons, "The predicate of a filter on streamed nodes must be motionless");
            }
            // Over grounded items the predicate's sweep counts. Over streamed items it is
            // motionless here, so the select's result stands as is.
            return select.getPosture() == Posture.GROUNDED
                    ? new PostureAndSweep(Posture.GROUNDED, Sweep.wider(select.getSweep(), predicate.getSweep())) : select;
        }
        return generalStreamabilityRules(exp, exp.operands(), info, reasons);
    }

    private static PostureAndSweep axisRules(byte axis, Posture context, List<String> reasons) {
        if (axis == AxisInfo.ATTRIBUTE) {
            // Attributes come with the start tag, so reading them moves nothing. From a climbing
            // node they stay climbing.
            return new PostureAndSweep(context == Posture.CLIMBING ? context : Posture.STRIDING, Sweep.MOTIONLESS);
        } else if (axis == AxisInfo.PARENT || axis == AxisInfo.ANCESTOR) {
            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
        } else if (context != Posture.CLIMBING && (axis == AxisInfo.CHILD || axis == AxisInfo.DESCENDANT)) {
            // child keeps the context's posture; descendant always crawls, since matches can nest.
            return new PostureAndSweep(axis == AxisInfo.CHILD ? context : Posture.CRAWLING, Sweep.CONSUMING);
        }
        // Every other axis, and child or descendant from a climbing node, is refused. The message
        // shows the numeric axis code.
        return refuse(reasons, "Axis " + axis + " cannot be followed from a " + context.name().toLowerCase() + " node");
    }

    /**
     * Ask whether an expression of a for-each-group body, already analysed, consumes the streamed
     * context item other than through current-group(): it consumes and calls no current-group()
     * through the operands that keep its focus, or one of those operands does so.
     */
    private static boolean consumesContextItem(Expression exp) {
        // This reads only recorded data. An expression not yet analysed counts as not consuming,
        // so the action must be analysed first, as analyse does.
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        if (ps == null || ps.getSweep() != Sweep.CONSUMING) {
            return false;
        } else if (!callsCurrentGroup(exp)) {
            return true;
        }
        // With current-group() present, the consumption may come from it, so each same-focus
        // operand is judged on its own.
        for (Operand o : exp.operands()) {
            if (o.hasSameFocus() && consumesContextItem(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    private static boolean callsCurrentGroup(Expression exp) {
        if (exp.isCallOn(CurrentGroup.class)) {
            return true;
        }
        // Only operands that keep the focus are searched.
        for (Operand o : exp.operands()) {
            if (o.hasSameFocus() && callsCurrentGroup(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    private static ContextItemStaticInfo newFocus(Expression select, PostureAndSweep ps) {
        return new ContextItemStaticInfoEE(select.getItemType(), false, ps.getPosture());
    }

    private static boolean streamable(PostureAndSweep ps) {
        return ps.getPosture() != Posture.ROAMING && ps.getSweep() != Sweep.FREE_RANGING;
    }

    /**
     * Always returns the refusal value, so callers can return the call directly. The list may be
     * null.
     */
    private static PostureAndSweep refuse(List<String> reasons, String reason) {
        if (reasons != null) {
            reasons.add(reason);
        }
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    /**
     * Apply the general streamability rules to an expression with the given operands: each
     * operand's posture and sweep combine according to its usage. Operands with a new focus are
     * taken as grounded. Absorbing streamed nodes other than attributes consumes them. At most one
     * operand may consume the stream.
     */

    public static PostureAndSweep generalStreamabilityRules(Expression exp, Iterable<Operand> operands,
                                                            ContextItemStaticInfo contextInfo, List<String> reasons) {
        // An expression with no operands is grounded and motionless.
        Posture posture = Posture.GROUNDED;
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : operands) {
            PostureAndSweep ps = getStreamability(o.getChildExpression(),
                    o.hasSameFocus() ? contextInfo : ContextItemStaticInfo.ABSENT, reasons);
            if (!streamable(ps)) {
                // The first unstreamable operand ends the analysis; later operands are not
                // analysed.
                return ps;
            }
            Sweep s = ps.getSweep();
            OperandUsage usage = o.getUsage();
            if (ps.getPosture() != Posture.GROUNDED) {
                if (usage == OperandUsage.NAVIGATION) {
                    return refuse(reasons, "Operand " + o.getChildExpression().toShortString() + " of "
                            + exp.toShortString() + " navigates away from streamed nodes");
                } else if (usage == OperandUsage.ABSORPTION && ps.getPosture() != Posture.CLIMBING
                        && o.getChildExpression().getItemType().getPrimitiveType() != Type.ATTRIBUTE) {
                    s = Sweep.CONSUMING;
                } else if (usage == OperandUsage.TRANSMISSION) {
                    // Grounded transmitted operands leave the posture as it is. Two streamed ones
                    // must agree: a striding one and a crawling one are refused.
                    if (posture != Posture.GROUNDED && posture != ps.getPosture()) {
                        return refuse(reasons, "Operands of " + exp.toShortString() + " deliver streamed nodes of different postures");
                    }
                    posture = ps.getPosture();
                }
            }
            // For example, a sum of two child paths consumes twice and is refused. A single
            // consuming operand is allowed.
            if (s == Sweep.CONSUMING && sweep == Sweep.CONSUMING) {
                return refuse(reasons, "More than one operand of " + exp.toShortString() + " consumes the streamed input");
            }
            sweep = Sweep.wider(sweep, s);
        }
        return new PostureAndSweep(posture, sweep);
    }

    /**
     * Rewrite "for $x in S return E" as the streamable mapping expression "S ! E'", where E' reads
     * the context item in place of $x; or return null if it cannot be done (E depends on the focus,
     * or refers to $x where the focus has changed).
     */

    public static Expression rewriteForExpressionAsMappingExpression(ForExpression expr) {
        Operand action = expr.getActionOp();
        // The first pass only checks, so a refusal leaves the tree untouched. The second pass
        // replaces; it could stop halfway if run alone.
        if (ExpressionTool.dependsOnFocus(action.getChildExpression()) || !replaceVariable(action, expr, true, false)) {
            return null;
        }
        replaceVariable(action, expr, true, true);
        // The action operand of expr has already been changed in place; the new ForEach reuses its
        // child.
        return new ForEach(expr.getSequence(), action.getChildExpression());
    }

    private static boolean replaceVariable(Operand op, ForExpression binding, boolean sameFocus, boolean replace) {
        Expression e = op.getChildExpression();
        // A reference can become "." only if every operand on the way down keeps the focus.
        // sameFocus carries that.
        if (e instanceof VariableReference && ((VariableReference) e).getBinding() == binding) {
            if (replace) {
                op.setChildExpression(new ContextItemExpression());
            }
            return sameFocus;
        }
        for (Operand o : e.operands()) {
            if (!replaceVariable(o, binding, sameFocus && o.hasSameFocus(), replace)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrite "some $x in S satisfies P" as the streamable filter "exists(S[P'])", where P' reads
     * the context item in place of $x; or return null if it cannot be done (for "every", or where
     * P depends on the focus or refers to $x where the focus has changed).
     */

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression expr) {
        Operand action = expr.getActionOp();
        // Only "some" is rewritten; "every" returns null.
        if (expr.getOperator() != Token.SOME || ExpressionTool.dependsOnFocus(action.getChildExpression())
                || !replaceVariable(action, expr, true, false)) {
            return null;
        }
        replaceVariable(action, expr, true, true);
        return SystemFunction.makeCall("exists", expr.getRetainedStaticContext(),
                new FilterExpression(expr.getSequence(), action.getChildExpression()));
    }
}
