// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.IntPredicate;
import net.sf.saxon.trans.XPathException;

public class QueryReader {

    public static String readInputStream(InputStream is, String encoding, IntPredicate nameChecker) throws XPathException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            String text = out.toString(encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
            int bad = text.codePoints().filter(nameChecker.negate()).findFirst().orElse(-1);
            if (bad >= 0) {
                throw new XPathException("Invalid XML character x" + Integer.toHexString(bad) + " in query", "XPST0003");
            }
            return text;
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
