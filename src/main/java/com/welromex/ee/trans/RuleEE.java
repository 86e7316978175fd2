package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * A rule of an enterprise mode, carrying the preconditions that a node must pass before the rule's pattern is tried.
 */
public class RuleEE extends Rule {

    /**
     * Preconditions are kept in the order they were added. getPreconditions returns this list
     * itself, so additions through it change the rule.
     */
    private final List<Precondition> preconditions = new ArrayList<Precondition>();

    /**
     * Create a rule for a pattern and its action, with its import precedence, priority and position in the
     * stylesheet.
     */
    public RuleEE(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority,
                  int sequence) {
        super(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    /**
     * Add a precondition of this rule.
     */
    public void addPrecondition(Precondition precondition) {
        preconditions.add(precondition);
    }

    /**
     * Get the preconditions of this rule.
     */
    public List<Precondition> getPreconditions() {
        return preconditions;
    }
}
