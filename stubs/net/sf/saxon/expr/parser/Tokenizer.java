// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.trans.XPathException;

public class Tokenizer {

    public int currentToken;
    public String currentTokenValue;
    private String input = "";
    private int inputOffset;

    public void tokenize(String input) {
        this.input = input;
        inputOffset = 0;
    }

    /**
     * Reads only whitespace, '=', quoted strings and names, and throws XPST0003 on any other
     * character; a string ends at its first matching quote. Saxon's tokenizer reads the full XPath
     * token set.
     */
    public void next() throws XPathException {
        while (inputOffset < input.length() && Character.isWhitespace(input.charAt(inputOffset))) {
            inputOffset++;
        }
        int start = inputOffset;
        if (start == input.length()) {
            currentToken = Token.EOF;
        } else if (input.charAt(start) == '=') {
            currentToken = Token.EQUALS;
            inputOffset++;
        } else if (input.charAt(start) == '"' || input.charAt(start) == '\'') {
            int end = input.indexOf(input.charAt(start), start + 1);
            if (end < 0) {
                throw new XPathException("Unmatched quote in expression", "XPST0003");
            }
            currentToken = Token.STRING_LITERAL;
            currentTokenValue = input.substring(start + 1, end);
            inputOffset = end + 1;
            return;
        } else if (Character.isLetter(input.charAt(start)) || input.charAt(start) == '_') {
            while (inputOffset < input.length() && (isNameChar(input.charAt(inputOffset))
                    || input.charAt(inputOffset) == ':' && inputOffset + 1 < input.length()
                    && Character.isLetter(input.charAt(inputOffset + 1)))) {
                inputOffset++;
            }
            currentToken = Token.NAME;
        } else {
            throw new XPathException("Unexpected character '" + input.charAt(start) + "' in expression", "XPST0003");
        }
        currentTokenValue = input.substring(start, inputOffset);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.';
    }
}
