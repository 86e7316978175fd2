package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;

/**
 * This class outputs character references in the form &#nnnnn;
 */
public class DecimalCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final DecimalCharacterReferenceGenerator THE_INSTANCE = new DecimalCharacterReferenceGenerator();

    /**
     * Private, so the stateless THE_INSTANCE is the only instance.
     */
    private DecimalCharacterReferenceGenerator() {}

    /**
     * Writes the code point in decimal with no padding, for example 233 gives "&#233;".
     */
    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        writer.write("&#");
        writer.write(Integer.toString(charval));
        writer.write(';');
    }

}
