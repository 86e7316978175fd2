// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SequenceTool {

    public static GroundedValue toGroundedValue(Sequence sequence) throws XPathException {
        if (sequence instanceof GroundedValue) {
            return (GroundedValue) sequence;
        }
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = sequence.iterate();
        Item item;
        while ((item = iter.next()) != null) {
            items.add(item);
        }
        return new SequenceExtent(items);
    }

    public static Sequence toLazySequence(SequenceIterator iterator) {
        return () -> iterator;
    }
}
