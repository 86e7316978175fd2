// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Passes events through unchecked; Saxon's rejects attributes written after child content.
 */
public class ComplexContentOutputter extends ProxyReceiver {

    private boolean previousAtomic;

    public ComplexContentOutputter(Receiver next) {
        super(next);
    }

    public void append(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            Sender.copy((NodeInfo) item, nextReceiver);
        } else {
            nextReceiver.characters((previousAtomic ? " " : "") + item.getStringValue(), null, 0);
        }
        previousAtomic = !(item instanceof NodeInfo);
    }
}
