// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

public class BinaryTextDecoder extends ProxyReceiver {

    private final Properties properties;

    public BinaryTextDecoder(Receiver next, Properties properties) {
        super(next);
        this.properties = properties;
    }
}
