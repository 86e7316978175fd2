// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public abstract class SequenceWriter extends SequenceReceiver {

    public SequenceWriter(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    public abstract void write(Item item) throws XPathException;

    public void append(Item item) throws XPathException {
        // Saxon's SequenceWriter first builds nodes into a tree; this stub passes each item
        // straight on.
        write(item);
    }
}
