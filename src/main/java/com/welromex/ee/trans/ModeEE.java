package com.welromex.ee.trans;

import com.welromex.trans.ModePE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * A mode of the enterprise edition, which may be streamable. When its rules are prepared, the match
 * pattern of each RuleEE gives the rule preconditions, which the rule search tests before the pattern.
 */
public class ModeEE extends ModePE {

    /**
     * Every rule of the mode shares this map. The array in getRule is sized from it.
     */
    private final Map<Characteristic, Characteristic> characteristics = new HashMap<Characteristic, Characteristic>();

    /**
     * Create the mode with the given name (null for the unnamed mode) in a compilation.
     */
    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
    }

    /**
     * Get the accumulators applicable to streamed documents processed in this mode: null, since none
     * are named (no xsl:mode declaration is compiled here, so nothing names them).
     */
    public Set<? extends Accumulator> getAccumulators() {
        return null;
    }

    /**
     * Make the rules of this mode as RuleEE, so that they can carry preconditions.
     */
    @Override
    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority,
                         int sequence) {
        return new RuleEE(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    /**
     * Rank the rules, then give each RuleEE the preconditions that its match pattern implies.
     */
    @Override
    public void computeRankings(int start) throws XPathException {
        // The ranking runs first so that searchOrder is in its final order when the patterns are
        // processed.
        super.computeRankings(start);
        // Preconditions are gathered across all rules first. Each one is then attached to every
        // rule whose pattern gave it.
        Map<Precondition, List<RuleEE>> preconditions = new HashMap<Precondition, List<RuleEE>>();
        for (Rule rule : searchOrder) {
            if (rule instanceof RuleEE) {
                GeneralPatternOptimizer.getInstance().process((RuleEE) rule, rule.getPattern(), preconditions, characteristics);
            }
        }
        for (Map.Entry<Precondition, List<RuleEE>> entry : preconditions.entrySet()) {
            for (RuleEE rule : entry.getValue()) {
                rule.addPrecondition(entry.getKey());
            }
        }
    }

    /**
     * Get the first rule, in order of precedence and priority, whose preconditions hold for the item
     * and whose pattern matches it; null if there is none.
     */
    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        // A minor context with its focus on the item lets the preconditions' characteristics
        // evaluate with the item as context item.
        XPathContextMinor c = context.newMinorContext();
        FocusTrackingIterator focus = new FocusTrackingIterator(item.iterate());
        focus.next();
        c.setCurrentIterator(focus);
        // A fresh array is made for each call, so no value is carried over from a previous item.
        Object[] values = new Object[characteristics.size()];
        for (Rule rule : searchOrder) {
            // A rule that is not a RuleEE has no preconditions, so only its pattern is tested.
            if ((!(rule instanceof RuleEE) || preconditionsHold((RuleEE) rule, c, values))
                    && rule.getPattern().matches(item, c)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * An error while testing the preconditions counts as holding. A rule is never skipped because
     * of an error that only the precondition met.
     */
    private static boolean preconditionsHold(RuleEE rule, XPathContext c, Object[] values) {
        try {
            for (Precondition p : rule.getPreconditions()) {
                if (!p.isSatisfied(c, values)) {
                    return false;
                }
            }
        } catch (XPathException e) {
            // The pattern decides: it meets the same error, or fails before it.
        }
        return true;
    }
}
