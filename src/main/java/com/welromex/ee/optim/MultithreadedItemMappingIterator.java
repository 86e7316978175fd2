package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * An item mapping iterator that applies the mapping function to the items of the base sequence on
 * several threads, and delivers the mapped items (dropping empty results) in the order of the base.
 */
public class MultithreadedItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;
    private List<CompletableFuture<Item>> results;
    private int next;

    /**
     * Create the iterator over a base sequence and a mapping function.
     */
    public MultithreadedItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this.base = base;
        this.action = action;
    }

    /**
     * Get the next mapped item; on the first call, every item of the base is submitted for mapping.
     */
    public Item next() throws XPathException {
        // Every base item is submitted on the first call, so the whole base is read before any
        // mapped item is returned.
        if (results == null) {
            results = new ArrayList<CompletableFuture<Item>>();
            for (Item item = base.next(); item != null; item = base.next()) {
                Item in = item;
                // With no executor given, the tasks run on the common fork-join pool. The checked
                // XPathException is wrapped in a CompletionException to get through Supplier and
                // is unwrapped again after join.
                results.add(CompletableFuture.supplyAsync(new Supplier<Item>() {
                    @Override
                    public Item get() {
                        try {
                            return action.mapItem(in);
                        } catch (XPathException e) {
                            throw new CompletionException(e);
                        }
                    }
                }));
            }
        }
        while (next < results.size()) {
            try {
                Item mapped = results.get(next++).join();
                // A null result means the item maps to nothing, so the loop moves on to the next
                // future.
                if (mapped != null) {
                    return mapped;
                }
            } catch (CompletionException e) {
                throw e.getCause() instanceof XPathException ? (XPathException) e.getCause() : new XPathException(e.getCause());
            }
        }
        // Null once every future has been taken; later calls return null again.
        return null;
    }
}
