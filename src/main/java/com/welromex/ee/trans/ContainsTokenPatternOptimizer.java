package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * Creates a string precondition for a predicate that calls contains-token with a literal token under the codepoint
 * collation, such as p[contains-token(@class, 'note')]: the tokens of the first argument must include it.
 */
public class ContainsTokenPatternOptimizer extends PatternOptimizer {

    private static final StructuredQName CONTAINS_TOKEN = new StructuredQName("fn", NamespaceConstant.FN, "contains-token");

    /**
     * The optimizer holds no state, so one instance serves every mode.
     */
    private static ContainsTokenPatternOptimizer THE_INSTANCE = new ContainsTokenPatternOptimizer();

    /**
     * Get the shared instance.
     */
    public static ContainsTokenPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Applies when the predicate is contains-token(E, 'literal') with the codepoint collation as default.
     */
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate
                && ((PatternWithPredicate) pattern).getPredicate() instanceof SystemFunctionCall) {
            SystemFunctionCall call = (SystemFunctionCall) ((PatternWithPredicate) pattern).getPredicate();
            RetainedStaticContext rsc = call.getRetainedStaticContext();
            // The arity of 2 excludes a call with an explicit collation. The literal lets the key
            // be computed once here. A null static context is taken as the codepoint collation.
            return CONTAINS_TOKEN.equals(call.getFunctionName()) && call.getArity() == 2
                    && call.getArg(1) instanceof StringLiteral
                    && (rsc == null || NamespaceConstant.CODEPOINT_COLLATION_URI.equals(rsc.getDefaultCollationName()));
        }
        return false;
    }

    /**
     * Add the precondition that the tokens of the first argument include the literal; then process the base.
     */
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {
        SystemFunctionCall call = (SystemFunctionCall) ((PatternWithPredicate) pattern).getPredicate();
        StringCollator collator = CodepointCollator.getInstance();
        // The cast holds: equals requires the same class, so an equal characteristic can only be a
        // TokenOperand.
        TokenOperand chic = (TokenOperand) allocateCharacteristic(characteristics, new TokenOperand(collator, call.getArg(0)));
        // The literal is trimmed, so ' note ' gives the key of note. A literal with inner
        // whitespace, such as 'a b', gives a key that no single token has.
        AtomicMatchKey key = collator.getCollationKey(((StringLiteral) call.getArg(1)).getStringValue().trim());
        addPrecondition(rule, preconditions, new Precondition.StringHashPrecondition(chic, key, collator));
        // Only a BasePatternWithPredicate has a base pattern, which may give further
        // preconditions.
        if (pattern instanceof BasePatternWithPredicate) {
            Pattern base = ((BasePatternWithPredicate) pattern).getBasePattern();
            GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);
        }
    }

    /**
     * The keys of the whitespace-separated tokens of an operand's values.
     */
    private static class TokenOperand extends GeneralComparisonOperand {

        TokenOperand(StringCollator collator, Expression operand) {
            super(collator, operand);
        }

        protected void addKeys(String value, Set<AtomicMatchKey> keys) {
            // The value is trimmed first so leading whitespace gives no empty token. For example,
            // " note  warn " gives the tokens note and warn.
            for (String token : value.trim().split("[ \t\r\n]+")) {
                keys.add(collator.getCollationKey(token));
            }
        }
    }
}
