// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;

public class XMLIndenter extends ProxyReceiver {

    public XMLIndenter(XMLEmitter next) {
        super(next);
    }

    public void setOutputProperties(Properties props) {
    }
}
