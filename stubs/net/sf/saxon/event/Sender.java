// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import javax.xml.transform.Source;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;

public class Sender {

    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        throw new UnsupportedOperationException("Sender.send");
    }
}
