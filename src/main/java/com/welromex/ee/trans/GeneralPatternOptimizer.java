package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * Generic class for organizing deferral of optimizing the match of the sort of patterns that LESS can handle.
 * This class is responsible for walking the pattern and applying additional optimizations if they are found, such as in
 * the examples:
 *
 * &quot;title[parent::article[@level = 'important']][. = 'something'][@important-level = 3]&quot;
 *
 * The ancestor qualifications can be chained on children text, or element, or on attributes
 */
public class GeneralPatternOptimizer extends PatternOptimizer {
    /**
     * Order matters. The first optimizer that applies wins, so the equality checks are tried
     * before the ancestor check.
     */
    private static List<PatternOptimizer> patternOptimizers = new ArrayList<>();

    static {
        patternOptimizers.add(EqualityPatternOptimizer.getInstance());
        patternOptimizers.add(ContainsTokenPatternOptimizer.getInstance());
        patternOptimizers.add(IntEqualityPatternOptimizer.getInstance());
        patternOptimizers.add(AncestorPatternOptimizer.getInstance());
    }

    /**
     * This is created after the static block, so the list is already filled when the instance
     * exists.
     */
    private static GeneralPatternOptimizer THE_INSTANCE = new GeneralPatternOptimizer();

    public static GeneralPatternOptimizer getInstance(){
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        // Accepts any pattern. If no registered optimizer applies, process adds nothing.
        return true;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        for (PatternOptimizer optimizer: patternOptimizers) {
            if (optimizer.appliesTo(pattern)) {
                optimizer.process(rule, pattern, preconditions, characteristics);
                // At most one optimizer handles each pattern level. Deeper levels are reached
                // through each optimizer calling back into this one.
                break;
            }
        }
    }
}
