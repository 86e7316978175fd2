package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * A group iterator whose current group is filled by hand rather than computed: streamed
 * xsl:for-each-group builds its groups item by item with it, and a task run in another thread
 * gets the current group as one of these. As the focus of the group's body, its context item is
 * the group's first item and its position the group's number.
 */

public class ManualGroupIterator implements GroupIterator, FocusIterator {

    private final Item initialItem;
    private final int groupNumber;
    private AtomicSequence currentGroupingKey;
    /**
     * The group starts empty, so iterateCurrentGroup before any group is started gives an empty
     * sequence.
     */
    private List<Item> currentGroup = new ArrayList<Item>();

    /**
     * Create the iterator for a group that starts with the given item and has the given number.
     */

    public ManualGroupIterator(Item initialItem, int groupNumber) {
        this.initialItem = initialItem;
        this.groupNumber = groupNumber;
    }

    /**
     * Set the grouping key of the current group.
     */
    public void setCurrentGroupingKey(AtomicSequence key) {
        currentGroupingKey = key;
    }

    /**
     * Start the current group with an item.
     */
    public void startNewCurrentGroup(Item item) {
        // A fresh list is made rather than clearing the old one, so the list behind an earlier
        // iterateCurrentGroup is not emptied.
        currentGroup = new ArrayList<Item>();
        currentGroup.add(item);
    }

    /**
     * Add an item to the current group.
     */
    public void appendToCurrentGroup(Item item) {
        currentGroup.add(item);
    }

    /**
     * Iterate the items of the current group, as current-group() gives them.
     */
    public SequenceIterator iterateCurrentGroup() {
        return new ListIterator(currentGroup);
    }

    /**
     * The group's first item.
     */
    public Item current() {
        // The first item and the group number are fixed at construction and do not change as items
        // are added.
        return initialItem;
    }

    /**
     * The group's number.
     */
    public int position() {
        return groupNumber;
    }

    /**
     * The iterator is not advanced: its focus is set by hand.
     */
    public Item next() {
        // Advancing always yields null, so the iterator produces no items, while current and
        // position keep their fixed values.
        return null;
    }

    /**
     * A manual group iterator is already detached from any evaluation, so it is its own
     * snapshot.
     */

    public ManualGroupIterator getSnapShot(XPathContext context) {
        // The snapshot is this same object, so items appended later show through it too.
        return this;
    }
}
