package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A sequence held in memory that can build, and keep, hash indexes of its items. Each index maps
 * the match keys of the values that a key function gives for an item to the positions of the
 * items, so that the indexed expressions find matching items without a scan.
 */
public class IndexedValue implements GroundedValue {

    /**
     * Gives the atomic values under which an item is indexed.
     */
    public interface KeyFunction {
        /**
         * Get the values under which an item is indexed.
         */
        SequenceIterator keysOf(Item item) throws XPathException;
    }

    private final List<Item> items = new ArrayList<Item>();
    /**
     * Indexes are held by name, an expression object or a comparer as the callers pass; each is
     * built once and kept while this value lives.
     */
    private final Map<Object, Map<AtomicMatchKey, List<Integer>>> indexes =
            new HashMap<Object, Map<AtomicMatchKey, List<Integer>>>();

    /**
     * Read and hold the items of a sequence.
     */
    public IndexedValue(SequenceIterator iter) throws XPathException {
        for (Item item = iter.next(); item != null; item = iter.next()) {
            items.add(item);
        }
    }

    /**
     * Iterate over the items held, in their original order.
     */
    public UnfailingIterator iterate() {
        return new ListIterator(items);
    }

    /**
     * Get the item at a position (zero-based).
     */
    public Item itemAt(int n) {
        return items.get(n);
    }

    /**
     * Get the index known by a name, building it on first use: it maps each key of each item, as given
     * by the key function and compared with the comparer, to the positions of the items in order.
     */
    public synchronized Map<AtomicMatchKey, List<Integer>> getIndex(Object name, KeyFunction keys,
            AtomicComparer comparer, boolean convertUntyped, XPathContext context) throws XPathException {
        // Synchronized, so threads sharing this value build a given index once; this class never
        // changes a map after it is stored.
        Map<AtomicMatchKey, List<Integer>> index = indexes.get(name);
        if (index == null) {
            index = new HashMap<AtomicMatchKey, List<Integer>>();
            List<AtomicMatchKey> found = new ArrayList<AtomicMatchKey>();
            for (int i = 0; i < items.size(); i++) {
                // The keys of one item are gathered before any is entered, so each item is
                // recorded once per distinct key.
                found.clear();
                SequenceIterator iter = keys.keysOf(items.get(i));
                for (Item key = iter.next(); key != null; key = iter.next()) {
                    addMatchKeys(key, comparer, convertUntyped, context, found);
                }
                for (AtomicMatchKey k : found) {
                    List<Integer> positions = index.get(k);
                    if (positions == null) {
                        positions = new ArrayList<Integer>();
                        index.put(k, positions);
                    }
                    // Items are visited in increasing position, so checking only the last entry
                    // drops a repeat from the same item: item 3 giving key K twice leaves K at
                    // [..., 3], not [..., 3, 3].
                    if (positions.isEmpty() || positions.get(positions.size() - 1) != i) {
                        positions.add(i);
                    }
                }
            }
            // Stored only after a complete build; if the key function throws, nothing is kept and
            // the next call starts again.
            indexes.put(name, index);
        }
        return index;
    }

    /**
     * Add the match keys under which an item is found by an equality comparison: the key of its
     * atomic value (a node gives its string value, untyped) and, when untyped values are converted
     * to the other operand's type, the key of the number an untyped value reads as.
     */
    public static void addMatchKeys(Item item, AtomicComparer comparer, boolean convertUntyped,
                                    XPathContext context, Collection<AtomicMatchKey> keys) throws XPathException {
        // A non-atomic item is keyed by its string value taken as an untyped atomic value.
        AtomicValue value = item instanceof AtomicValue ? (AtomicValue) item : new UntypedAtomicValue(item.getStringValue());
        int tz = context.getImplicitTimezone();
        keys.add(value.getXPathComparable(false, comparer.getCollator(), tz));
        // An untyped value also gets the key of its double value, so "1.0" can match the number 1.
        // When it does not read as a number, only its string key is added.
        if (convertUntyped && value instanceof UntypedAtomicValue) {
            ConversionResult d = context.getConfiguration().getConversionRules()
                    .getStringToDoubleConverter().convert(value);
            if (d instanceof AtomicValue) {
                keys.add(((AtomicValue) d).getXPathComparable(false, comparer.getCollator(), tz));
            }
        }
    }
}
