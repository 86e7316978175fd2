package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

public class IntEqualityPatternOptimizer extends PatternOptimizer {
    private static IntEqualityPatternOptimizer THE_INSTANCE = new IntEqualityPatternOptimizer();

    public static IntEqualityPatternOptimizer getInstance(){
        return THE_INSTANCE;
    }

    /**
     * Applies only when the predicate has already been compiled into an equality comparison with an
     * integer constant.
     */
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            return (exp instanceof CompareToIntegerConstant) && ((CompareToIntegerConstant) exp).getSingletonOperator() == Token.FEQ;
        }
        return false;
    }

    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        // Capture the preconditions as a preconditions index to find the rules applicable to a node
        Expression exp = ((PatternWithPredicate)pattern).getPredicate();
        Expression lhs = ((CompareToIntegerConstant)exp).getLhsExpression();

        NumericComparisonOperand chic =  new NumericComparisonOperand(lhs);
        chic = (NumericComparisonOperand) allocateCharacteristic(characteristics, chic);
        // The comparand is a long. The precondition holds this integer constant, not a collation
        // key.
        long key = ((CompareToIntegerConstant)exp).getComparand();

        Precondition.NumericComparisonPrecondition p = new Precondition.NumericComparisonPrecondition(chic, key);
        addPrecondition(rule, preconditions, p);
        //call other optimizers to take control of the base pattern
        // such as ancestor pattern
        if (pattern instanceof BasePatternWithPredicate) {
            // The base pattern is walked further, so conditions such as an ancestor step also
            // become preconditions for this rule.
            Pattern base = ((BasePatternWithPredicate)pattern).getBasePattern();
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }
    }
}
