// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SequenceTool {

    public static GroundedValue toGroundedValue(Sequence sequence) throws XPathException {
        return sequence instanceof GroundedValue ? (GroundedValue) sequence : SequenceExtent.makeSequenceExtent(sequence.iterate());
    }

    public static Sequence toLazySequence(SequenceIterator iterator) {
        return new Sequence() {
            // Hands back the same iterator on every call, with none of the read-once check that
            // Saxon's lazy sequence makes.
            public SequenceIterator iterate() {
                return iterator;
            }
        };
    }
}
