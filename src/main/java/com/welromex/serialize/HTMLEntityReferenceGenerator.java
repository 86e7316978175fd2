package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;

/**
 * Writes a character as a named HTML entity reference where one exists, and otherwise as a
 * decimal (DECIMAL) or hexadecimal (HEX) character reference.
 */
public class HTMLEntityReferenceGenerator implements CharacterReferenceGenerator {

    public static final HTMLEntityReferenceGenerator DECIMAL =
            new HTMLEntityReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
    public static final HTMLEntityReferenceGenerator HEX =
            new HTMLEntityReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);

    // The names of the HTML 4 entities for the code points 160 to 255, in order.
    private static final String[] LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo "
            + "not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 "
            + "frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave "
            + "Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml "
            + "Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml "
            + "igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute "
            + "ucirc uuml yacute thorn yuml").split(" ");

    private final CharacterReferenceGenerator numeric;

    private HTMLEntityReferenceGenerator(CharacterReferenceGenerator numeric) {
        this.numeric = numeric;
    }

    /**
     * Write the reference for one character.
     */
    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        if (charval >= 160 && charval <= 255) {
            writer.write('&' + LATIN1[charval - 160] + ';');
        } else {
            numeric.outputCharacterReference(charval, writer);
        }
    }
}
