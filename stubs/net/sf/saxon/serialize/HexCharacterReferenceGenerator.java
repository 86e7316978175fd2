// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.Writer;

public class HexCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final HexCharacterReferenceGenerator THE_INSTANCE = new HexCharacterReferenceGenerator();

    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        writer.write("&#x" + Integer.toHexString(charval) + ";");
    }
}
