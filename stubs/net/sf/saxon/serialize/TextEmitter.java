// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;

public class TextEmitter extends Emitter {

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        write(chars);
    }
}
