// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;

public class BinaryTextDecoder extends ProxyReceiver {

    private final Properties outputProperties;

    public BinaryTextDecoder(Receiver next, Properties properties) {
        super(next);
        outputProperties = properties;
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        byte[] bytes;
        try {
            String text = data.toString().replaceAll("\\s", "");
            if (target.equals("hex")) {
                bytes = HexFormat.of().parseHex(text);
            } else if (target.equals("b64")) {
                bytes = Base64.getDecoder().decode(text);
            } else {
                super.processingInstruction(target, data, location, properties);
                return;
            }
        } catch (IllegalArgumentException e) {
            throw new XPathException("Invalid " + target + " content in processing instruction: " + e.getMessage());
        }
        nextReceiver.characters(new String(bytes, Charset.forName(outputProperties.getProperty(OutputKeys.ENCODING, "UTF-8"))), location, properties);
    }
}
