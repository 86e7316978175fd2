package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Represents a value that can be derived from the context of a Rule
 * A Characteristic can be evaluated against an XPathContext
 */

public abstract class Characteristic<T> {

    /**
     * Slot number allocated to this characteristic
     */
    int slotNumber;

    /**
     * Slot assigned when the characteristic is allocated. Rules that share this characteristic
     * read its value from the same slot.
     */
    public final int getSlotNumber() {
        return slotNumber;
    }

    public final void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    // All extensions must implement this to extract the characteristic from the current
    // transformer context.
    public abstract T evaluate(XPathContext c) throws XPathException;

}
