// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.trans.XPathException;

public class XQueryParser extends XPathParser {

    public void parseProlog(String query, StaticContext env) throws XPathException {
        Tokenizer t = getTokenizer();
        this.env = env;
        t.tokenize(query);
        nextToken();
        while (t.currentToken != Tokenizer.EOF) {
            if (t.currentToken != Tokenizer.NAME || !t.currentTokenValue.equals("declare")) {
                throw new XPathException("Expected a prolog declaration, found " + t.currentTokenValue, "XPST0003");
            }
            nextToken();
            if (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("namespace")) {
                nextToken();
                expect(Tokenizer.NAME);
                String prefix = t.currentTokenValue;
                nextToken();
                expect(Tokenizer.EQUALS);
                nextToken();
                expect(Tokenizer.STRING_LITERAL);
                namespaces.put(prefix, t.currentTokenValue);
                nextToken();
            } else if (t.currentToken == Tokenizer.NAME && t.currentTokenValue.equals("type")) {
                getParserExtension().parseTypeAliasDeclaration(this);
            } else {
                throw new XPathException("The stand-in reads only namespace and type declarations", "XPST0003");
            }
            expect(Tokenizer.SEMICOLON);
            nextToken();
        }
    }
}
