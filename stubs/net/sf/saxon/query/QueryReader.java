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
            // With no encoding given, this stub assumes UTF-8, where Saxon first looks for a byte
            // order mark and the query's encoding declaration.
            String text = out.toString(encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                int c = text.codePointAt(i);
                if (!nameChecker.test(c)) {
                    throw new XPathException("Invalid XML character x" + Integer.toHexString(c) + " in query",
                            "XPST0003");
                }
            }
            return text;
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
