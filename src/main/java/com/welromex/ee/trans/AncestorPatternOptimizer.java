package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Class has responsibility for looking at patterns that match an element with conditions on its ancestors,
 * such as pattern a/b/c[predicate1], and creating a precondition based on an {@link AncestorCharacteristic}
 * @see AncestorCharacteristic
 */
public class AncestorPatternOptimizer extends PatternOptimizer {
    /**
     * One shared instance. The optimizer keeps no per-rule state, so every rule goes through this
     * same object.
     */
    private static AncestorPatternOptimizer THE_INSTANCE = new AncestorPatternOptimizer();

    public static AncestorPatternOptimizer getInstance(){
        return THE_INSTANCE;
    }

    /**
     * Check if the pattern is a fit for this specific class of optimizer to process
     */
    public boolean appliesTo(Pattern pattern) {
        return pattern instanceof AncestorQualifiedPattern;
    }

    public void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions, Map<Characteristic, Characteristic> characteristics) {
        // Capture the ancestor condition as a characteristic
        Pattern anc = ((AncestorQualifiedPattern)pattern).getUpperPattern();
        // Only the parent axis counts as "parent". Any other upward axis is treated as an ancestor
        // condition.
        boolean isParent = ((AncestorQualifiedPattern)pattern).getUpwardsAxis() == AxisInfo.PARENT;
        AncestorCharacteristic chic = new AncestorCharacteristic(anc, isParent);
        // Return the same characteristic if present, or the one we created if we got here first
        AncestorCharacteristic chic2 = (AncestorCharacteristic)allocateCharacteristic(characteristics, chic);
        Precondition.BooleanPrecondition p = new Precondition.BooleanPrecondition(chic2);
        addPrecondition(rule, preconditions, p);
        //call other optimizers to take control of the base pattern
        // such as a predicate
        Pattern base = ((AncestorQualifiedPattern)pattern).getBasePattern();
        // The base pattern is handed back to the dispatcher. Further conditions, such as a
        // predicate under the ancestor step, can then add their own preconditions for the same
        // rule.
        GeneralPatternOptimizer.getInstance().process(rule, base, preconditions, characteristics);

    }
}
