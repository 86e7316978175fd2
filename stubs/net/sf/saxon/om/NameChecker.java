// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

public abstract class NameChecker {

    public static boolean isValidNCName(CharSequence name) {
        String s = name.toString();
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            // Uses Java character categories rather than the XML name-character ranges Saxon
            // checks, so some characters are judged differently.
            boolean start = Character.isLetter(c) || c == '_' || Character.getType(c) == Character.LETTER_NUMBER;
            if (i == 0 ? !start : !(start || Character.isDigit(c) || c == '.' || c == '-' || c == 0xB7
                    || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK)) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }
}
