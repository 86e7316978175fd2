package com.welromex.ee.optim;

import com.welromex.ee.stream.StreamInstr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * The CommonSubexpressionPromoter identifies common subexpressions and promotes them
 * to a local variable.
 */
public class CommonSubexpressionPromoter {

    private OptimizerEE optimizer;

    public CommonSubexpressionPromoter(OptimizerEE opt) {
        optimizer = opt;
    }

    /**
     * Process an expression by identifying and promoting common subexpressions.
     * @param in the expression to be rewritten
     * @return the rewritten expression (which may be the same as the original if no rewriting
     * is felt to be useful)
     */

    public Expression promoteCommonSubexpressions(Expression in) {

        // gather the expressions to be considered for promotion. This will be a list of all expressions
        // that have the same context and focus as the outermost expression.

        HashMap<Expression, List<Operand>> eligibles = new HashMap<Expression, List<Operand>>();
        // Eligibles are keyed by the expression's equals() and hashCode(), so separate objects
        // that compare equal share one operand list.
        gatherEligibles(in, eligibles);

        // search for the most desirable expression to promote. Expressions are scored by
        // (number of occurrences * cost). If the highest score is >10, we promote it.

        int topCost = 0;
        Expression topCandidate = null;

        for (Map.Entry<Expression, List<Operand>> entry : eligibles.entrySet()) {
            int count = entry.getValue().size();
            if (count > 1) {
                // The score is occurrences times cost. An expression of cost 6 seen twice scores
                // 12 and is promoted; cost 5 seen twice scores 10 and is not. Only one candidate
                // is promoted per call, and on equal scores the first in HashMap iteration order
                // wins.
                int cost = count * entry.getKey().getCost();
                if (cost > topCost) {
                    topCost = cost;
                    topCandidate = entry.getKey();
                }
            }
        }

        if (topCost > 10) {

            List<Operand> equivalents = eligibles.get(topCandidate);

            optimizer.trace("Identified commmon subexpression", topCandidate);

            LetExpression let = new LetExpression();
            let.setSequence(topCandidate);
            let.setVariableQName(
                    new StructuredQName("vv", "http://saxon.sf.net/generated-variable", "cc" + topCandidate.hashCode()));
            let.setRequiredType(SequenceType.ANY_SEQUENCE);
            let.setNeedsLazyEvaluation(true);
            // evaluation mode: memo closure for sequences, singleton closure otherwise
            let.setEvaluationMode(
                    Cardinality.allowsMany(topCandidate.getCardinality()) ? 4 : 13);
            // Every matching operand, including the one that held topCandidate itself, now reads
            // the variable. topCandidate survives only as the let's sequence.
            for (Operand o : equivalents) {
                o.setChildExpression(new LocalVariableReference(let));
            }
            // The action is set only after the operands inside it were replaced, and the reference
            // list is rebuilt last so that it picks up the new references.
            let.setAction(in);
            let.rebuildReferenceList(true);
            return let;
        } else {
            return in;
        }
    }

    /**
     * Test if a list of expressions contains a given expression, testing by object identity,
     * not by the equals() method
     * @param list the list of expressions to be tested
     * @param exp the expression being sought
     * @return true if the identical expression is found in the list
     */

    private static boolean containsExact(List<Expression> list, Expression exp) {
        for (Expression e : list) {
            if (e == exp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gather the expressions to be considered for promotion. This will be a list of all subexpressions
     * that have the same context and focus as the outermost expression.
     *
     * @param in the expression to be scanned (which forms the starting point for the walk
     *           over the subexpression tree)
     * @param eligibles the set of equivalent expressions to be filled in
     */

    private void gatherEligibles(Expression in, Map<Expression, List<Operand>> eligibles) {
        // These early exits skip the whole subtree, so nothing below it is searched or rewritten.
        if (in.getCost() < 2) {
            return;
        }
        if ((in.getSpecialProperties() & 0x1000000) != 0) {
            // Can contain subexpressions that rely on the context
            return;
        }
        if (in instanceof StreamInstr) {
            // Exclude subexpressions that are executed within a streaming context
            return;
        }
        if (in.allowExtractingCommonSubexpressions() && !(in instanceof LocalBinding) && !isBlockWithLocalParams(in)) {
            for (Operand o : in.operands()) { // use operands since this is an all-expressions traversal, not just XPath
                Expression child = o.getChildExpression();
                if (o.hasSameFocus() && !o.getOperandRole().isConstrainedClass()) {
                    if (eligibles.containsKey(child)) {
                        eligibles.get(child).add(o);
                    } else {
                        List<Operand> equivalents = new ArrayList<>(2);
                        equivalents.add(o);
                        eligibles.put(child, equivalents);
                    }
                    // The child is recorded before its own subexpressions are gathered, so both
                    // the whole and its parts compete.
                    gatherEligibles(child, eligibles);
                } else {
                    // An operand with a different focus or a constrained role starts a separate
                    // promotion scope, and its variable is declared around that child only.
                    o.setChildExpression(promoteCommonSubexpressions(child));
                }
            }
        } else {
            // don't extract a subexpression that depends on local declaration
            processChildren(in);
        }
    }

    /**
     * True for a block whose first instruction is a local parameter. Such a block is handled like
     * a local binding.
     */
    private static boolean isBlockWithLocalParams(Expression in) {
        if (in instanceof Block) {
            Operand[] operands = ((Block) in).getOperanda();
            return operands.length > 0 && operands[0].getChildExpression() instanceof LocalParam;
        } else {
            return false;
        }
    }

    /**
     * Each child is rewritten in its own scope, and nothing is promoted above this expression.
     */
    private void processChildren(Expression in) {
        for (Operand o : in.operands()) { // want all-expressions, not just XPath
            Expression child = o.getChildExpression();
            o.setChildExpression(promoteCommonSubexpressions(child));
        }
    }

}
