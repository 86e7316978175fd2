/*
 * Maps code points to HTML 4 entity names through a table built once, when the class is
 * initialised, from two space-separated word lists. A character with no name in the table is
 * handed to the numeric generator that the instance was built with, so the two shared instances
 * differ only in that fallback.
 */
package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.serialize.CharacterReferenceGenerator;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;

/**
 * Writes a character as a named HTML 4 entity reference where one exists, and otherwise as a
 * decimal (DECIMAL) or hexadecimal (HEX) character reference.
 */
public class HTMLEntityReferenceGenerator implements CharacterReferenceGenerator {

    /**
     * The constructor is private, so these two instances are the only ones; they keep no state
     * beyond their fallback generator and can be shared.
     */
    public static final HTMLEntityReferenceGenerator DECIMAL =
            new HTMLEntityReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
    public static final HTMLEntityReferenceGenerator HEX =
            new HTMLEntityReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);

    /**
     * Filled only by the static block below and only read afterwards.
     */
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    // The names of the HTML 4 entities for the code points 160 to 255, in order.
    private static final String LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo "
            + "not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 "
            + "frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave "
            + "Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml "
            + "Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml "
            + "igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute "
            + "ucirc uuml yacute thorn yuml");

    // The other HTML 4 entities: a code point followed by the names of it and of the code points after it.
    private static final String OTHERS = "338 OElig oelig 352 Scaron scaron 376 Yuml 402 fnof 710 circ 732 tilde "
            + "913 Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho "
            + "931 Sigma Tau Upsilon Phi Chi Psi Omega 945 alpha beta gamma delta epsilon zeta eta theta iota kappa "
            + "lambda mu nu xi omicron pi rho sigmaf sigma tau upsilon phi chi psi omega 977 thetasym upsih 982 piv "
            + "8194 ensp emsp 8201 thinsp 8204 zwnj zwj lrm rlm 8211 ndash mdash 8216 lsquo rsquo sbquo 8220 ldquo "
            + "rdquo bdquo 8224 dagger Dagger bull 8230 hellip 8240 permil 8242 prime Prime 8249 lsaquo rsaquo "
            + "8254 oline 8260 frasl 8364 euro 8465 image 8472 weierp 8476 real 8482 trade 8501 alefsym "
            + "8592 larr uarr rarr darr harr 8629 crarr 8656 lArr uArr rArr dArr hArr 8704 forall 8706 part exist "
            + "8709 empty 8711 nabla isin notin 8715 ni 8719 prod 8721 sum minus 8727 lowast 8730 radic 8733 prop "
            + "infin 8736 ang 8743 and or cap cup int 8756 there4 8764 sim 8773 cong 8776 asymp 8800 ne equiv "
            + "8804 le ge 8834 sub sup nsub 8838 sube supe 8853 oplus 8855 otimes 8869 perp 8901 sdot "
            + "8968 lceil rceil lfloor rfloor 9001 lang rang 9674 loz 9824 spades 9827 clubs 9829 hearts diams";

    static {
        // The token list is walked in order: a token that starts with a digit sets the next code
        // point, and each name takes the current code point and then moves it on by one. The
        // leading "160 " seeds the counter, since LATIN1 holds no number: nbsp gets 160, iexcl
        // 161, and the list's 96 names end with yuml at 255. In OTHERS, "338 OElig oelig" gives
        // OElig 338 and oelig 339.
        int code = 0;
        // The lists must use single spaces: a doubled space would give an empty token, and
        // charAt(0) would then throw.
        for (String token : ("160 " + LATIN1 + " " + OTHERS).split(" ")) {
            // Names such as sup2 or frac14 start with a letter, so only the code points are taken
            // as numbers.
            if (Character.isDigit(token.charAt(0))) {
                code = Integer.parseInt(token);
            } else {
                NAMES.put(code++, token);
            }
        }
    }

    private final CharacterReferenceGenerator numeric;

    private HTMLEntityReferenceGenerator(CharacterReferenceGenerator numeric) {
        this.numeric = numeric;
    }

    /**
     * Write the reference for one character.
     */
    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        // Any int can be looked up; a code point outside the table, such as 256, gives null.
        String name = NAMES.get(charval);
        if (name != null) {
            // name is a String, so '&' + name joins text rather than adding numbers, writing
            // "&nbsp;" for 160.
            writer.write('&' + name + ';');
        } else {
            // Characters with no entity name, such as 256, are written as the fallback generator's
            // numeric reference.
            numeric.outputCharacterReference(charval, writer);
        }
    }
}
