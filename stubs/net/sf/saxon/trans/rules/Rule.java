// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans.rules;

import net.sf.saxon.pattern.Pattern;

public class Rule {

    private final Pattern pattern;
    private final RuleTarget action;
    private final int precedence;
    private final double priority;

    /**
     * The minimum import precedence and sequence are dropped here; Saxon keeps both on the rule.
     */
    public Rule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        this.pattern = pattern;
        this.action = action;
        this.precedence = precedence;
        this.priority = priority;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public RuleTarget getAction() {
        return action;
    }

    public int getPrecedence() {
        return precedence;
    }

    public double getPriority() {
        return priority;
    }
}
