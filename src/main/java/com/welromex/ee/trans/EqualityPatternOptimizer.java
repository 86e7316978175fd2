/*
 * Turns a pattern whose predicate compares something with a string literal, using = or eq, into a
 * StringHashPrecondition keyed by the collation key of that literal. process assumes appliesTo
 * returned true, since it casts the predicate and the right operand without checking. The left
 * operand becomes a GeneralComparisonOperand characteristic, registered through the shared
 * characteristics map, and the precondition is filed for the rule in the shared preconditions map.
 * Any base pattern then goes back to GeneralPatternOptimizer, so conditions such as ancestors add
 * their own preconditions for the same rule.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * Responsibility for creating preconditions that are string equality of the general or value comparison of a children element,
 * such as pattern title[. = 'whatever']
 * @see {@link Precondition.StringHashPrecondition}
 * Supports string equality comparisons such as &quot;title[. = 'something']&quot;
 */
public class EqualityPatternOptimizer extends PatternOptimizer {
    private static EqualityPatternOptimizer THE_INSTANCE = new EqualityPatternOptimizer();

    public static EqualityPatternOptimizer getInstance(){
        return THE_INSTANCE;
    }

    /**
     * Only the literal-on-the-right form qualifies: title[. = 'x'] is accepted but title['x' = .]
     * is not, and a literal that is not a StringLiteral also fails.
     */
    public boolean appliesTo(Pattern pattern) {
        boolean applicable = false;
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            if (exp instanceof ComparisonExpression) {
                if (exp instanceof GeneralComparison) {
                    if (((ComparisonExpression) exp).getRhsExpression() instanceof StringLiteral) {
                        if (((GeneralComparison)exp).getSingletonOperator()==Token.FEQ) {
                            applicable = true;
                        }
                    }
                }
                if (exp instanceof ValueComparison) {
                    if (((ComparisonExpression) exp).getRhsExpression() instanceof StringLiteral) {
                        if (((ValueComparison)exp).getSingletonOperator()==Token.FEQ) {
                            applicable = true;
                        }
                    }
                }
            }
        }
        return applicable;
    }

    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        // Build a preconditions index to find the rules applicable to a node
        ComparisonExpression comp = (ComparisonExpression)((PatternWithPredicate)pattern).getPredicate();
        Expression lhs = comp.getLhsExpression();
        // The same collator builds both the characteristic and the key for the literal, so the
        // value taken from a node and the literal are reduced to keys under one collation.
        StringCollator collator = comp.getAtomicComparer().getCollator();
        GeneralComparisonOperand chic = new GeneralComparisonOperand(collator, lhs);
        // allocateCharacteristic may hand back an equal instance already in the map, so the
        // returned object, not the new one, is used from here on.
        chic = (GeneralComparisonOperand)allocateCharacteristic(characteristics, chic);


        AtomicMatchKey key = collator.getCollationKey(((StringLiteral)comp.getRhsExpression()).getStringValue());
        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        addPrecondition(rule, preconditions, p);
        //call other optimizers to take control of the base pattern
        // such as ancestor pattern
        if (pattern instanceof BasePatternWithPredicate) {
            Pattern base = ((BasePatternWithPredicate)pattern).getBasePattern();
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }

    }
}
