// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class SequenceNormalizer extends ProxyReceiver {

    private final String separator;
    private boolean started;

    public SequenceNormalizer(Receiver next, String separator) {
        super(next);
        this.separator = separator;
    }

    public void append(Item item) throws XPathException {
        if (started) {
            nextReceiver.characters(separator, null, 0);
        }
        started = true;
        if (item instanceof NodeInfo) {
            ((SequenceReceiver) nextReceiver).append(item);
        } else {
            nextReceiver.characters(item.getStringValue(), null, 0);
        }
    }
}
