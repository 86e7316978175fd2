package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * Turns the conditions of a rule's match pattern into preconditions: cheap tests on characteristics of a node,
 * which the mode tries before the pattern itself. Characteristics and preconditions are shared between rules.
 */
public abstract class PatternOptimizer {

    /**
     * Test whether this optimizer can make a precondition from the pattern.
     */
    public abstract boolean appliesTo(Pattern pattern);

    /**
     * Add the preconditions that the pattern of the rule implies, with the rule, to the map of preconditions.
     */
    public abstract void process(RuleEE rule, Pattern pattern, Map<Precondition, List<RuleEE>> preconditions,
                                 Map<Characteristic, Characteristic> characteristics);

    /**
     * Return the characteristic already allocated that equals the one given; or allocate the given one the next
     * slot and return it.
     */
    protected Characteristic allocateCharacteristic(Map<Characteristic, Characteristic> characteristics,
                                                    Characteristic characteristic) {
        // The lookup is by equality, so rules testing the same characteristic share one object and
        // one slot. Its value is then computed once per node.
        Characteristic existing = characteristics.get(characteristic);
        if (existing != null) {
            return existing;
        }
        // Slots are numbered densely from 0 in allocation order, so size() is the next free index.
        // For example, after three characteristics the fourth gets slot 3. Entries must never be
        // removed, or a slot would be given out twice.
        characteristic.setSlotNumber(characteristics.size());
        characteristics.put(characteristic, characteristic);
        return characteristic;
    }

    /**
     * Record that the rule has the precondition, under an equal precondition if one is already known.
     */
    protected void addPrecondition(RuleEE rule, Map<Precondition, List<RuleEE>> preconditions, Precondition precondition) {
        // Equal preconditions from different rules collect under one key, so the test is made once
        // for all of them.
        List<RuleEE> rules = preconditions.get(precondition);
        if (rules == null) {
            rules = new ArrayList<RuleEE>();
            preconditions.put(precondition, rules);
        }
        rules.add(rule);
    }
}
