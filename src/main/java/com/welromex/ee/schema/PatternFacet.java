package com.welromex.ee.schema;

import java.util.regex.Pattern;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.value.AtomicValue;

/**
 * The pattern facet: the lexical form must match an XSD regular expression (implicitly anchored at
 * both ends). Several patterns of one derivation step are combined as alternatives by the caller.
 */
public class PatternFacet extends Facet {

    private final RegularExpression regex;

    /**
     * Create a pattern facet
     * @throws java.util.regex.PatternSyntaxException if the expression is not valid
     */
    public PatternFacet(String lexicalValue) {
        super(lexicalValue);
        // Translation and compilation happen once, here. An invalid expression makes the
        // constructor throw PatternSyntaxException.
        regex = new JavaRegex(Pattern.compile(translate(lexicalValue)));
    }

    public String getName() {
        return "pattern";
    }

    /**
     * Get the translated regular expression
     */
    public RegularExpression getRegularExpression() {
        return regex;
    }

    public boolean testAtomicValue(AtomicValue value) {
        return regex.matches(value.getStringValue());
    }

    public boolean testValue(AtomicSequence value, CharSequence lexical, boolean isList, ConversionRules rules) {
        // The lexical form as written is tested when it is given; otherwise the canonical form,
        // which can differ from what was written.
        return regex.matches(lexical == null ? value.getCanonicalLexicalRepresentation() : lexical);
    }

    /**
     * A translated pattern, as a public named class so that generated code can hold it in a typed field.
     */
    public static class JavaRegex implements RegularExpression {

        private final Pattern pattern;

        JavaRegex(Pattern pattern) {
            this.pattern = pattern;
        }

        /**
         * Test whether the whole input matches the pattern
         */
        public boolean matches(CharSequence input) {
            // matches() requires the whole input to match, which gives the implicit anchoring of
            // XSD patterns. For example, "ab" does not match the pattern "a".
            return pattern.matcher(input).matches();
        }
    }

    /**
     * Translate an XSD regular expression to Java syntax: ^ and $ are ordinary characters outside
     * a character class, class subtraction [a-[b]] becomes [a&&[^b]], \i and \c are the XML name
     * classes, and \p{IsX} names a Unicode block
     */
    private static String translate(String xsd) {
        StringBuilder sb = new StringBuilder(xsd.length() + 16);
        // depth counts open square brackets, so each rule can tell whether it is inside a
        // character class.
        int depth = 0;
        for (int i = 0; i < xsd.length(); i++) {
            char c = xsd.charAt(i);
            // A backslash at the very end has no following character and is copied as an ordinary
            // character.
            if (c == '\\' && i + 1 < xsd.length()) {
                char n = xsd.charAt(++i);
                String nameStart = "\\p{L}_:";
                String nameChar = "\\p{L}\\p{Nd}\\p{M}._:\\-\\u00B7";
                if (n == 'i' || n == 'I' || n == 'c' || n == 'C') {
                    String set = (n == 'i' || n == 'I') ? nameStart : nameChar;
                    boolean neg = Character.isUpperCase(n);
                    sb.append(depth > 0 ? (neg ? "&&[^" + set + "]" : set) : (neg ? "[^" : "[") + set + "]");
                } else if ((n == 'p' || n == 'P') && xsd.startsWith("{Is", i + 1)) {
                    // \p{IsX} becomes \p{InX}, Java's spelling for a Unicode block. i skips "{Is"
                    // so the block name and the closing brace are copied by later iterations.
                    sb.append('\\').append(n).append("{In");
                    i += 3;
                } else {
                    sb.append('\\').append(n);
                }
            } else if (c == '[') {
                depth++;
                sb.append('[');
            } else if (c == ']') {
                depth--;
                sb.append(']');
            } else if (c == '-' && depth > 0 && i + 1 < xsd.length() && xsd.charAt(i + 1) == '[') {
                sb.append("&&[^");
                i++;
                depth++;
            } else if ((c == '^' && depth == 0) || c == '$' || (c == '&' && depth > 0)) {
                // ^ outside a class and $ anywhere are literals in XSD. & inside a class is
                // escaped so that Java does not read "&&" as intersection.
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
