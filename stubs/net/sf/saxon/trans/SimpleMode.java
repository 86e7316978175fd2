// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

public class SimpleMode extends Mode {

    private final List<Rule> rules = new ArrayList<Rule>();
    protected List<Rule> searchOrder = new ArrayList<Rule>();

    public SimpleMode(StructuredQName modeName) {
    }

    public void addRule(Pattern pattern, Rule rule) {
        rules.add(rule);
    }

    public void addRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        addRule(pattern, makeRule(pattern, action, precedence, minImportPrecedence, priority, sequence));
    }

    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        return new Rule(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    public void allocateAllPatternSlots() {
    }

    /**
     * Ranks only by precedence, then priority, highest first, ignoring start and each rule's
     * sequence; Saxon assigns numbered ranks beginning at start.
     */
    public void computeRankings(int start) throws XPathException {
        List<Rule> sorted = new ArrayList<Rule>(rules);
        sorted.sort(new Comparator<Rule>() {
            public int compare(Rule a, Rule b) {
                int c = Integer.compare(a.getPrecedence(), b.getPrecedence());
                return c != 0 ? c : Double.compare(a.getPriority(), b.getPriority());
            }
        });
        Collections.reverse(sorted);
        searchOrder = sorted;
    }

    public Rule getRule(Item item, XPathContext context) throws XPathException {
        for (Rule r : searchOrder) {
            if (r.getPattern().matches(item, context)) {
                return r;
            }
        }
        return null;
    }
}
