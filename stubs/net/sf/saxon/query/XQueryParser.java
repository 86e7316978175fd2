// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.expr.parser.XPathParser;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.trans.XPathException;

public class XQueryParser extends XPathParser {

    private static final Pattern MODULE_DECL = Pattern.compile(
            "^\\s*(?:xquery\\s+version\\s+[^;]*;\\s*)?module\\s+namespace\\s+[\\w.-]+\\s*=\\s*([\"'])(.*?)\\1\\s*;");

    public void setCodeInjector(CodeInjector injector) {
    }

    public void parseLibraryModule(String queryString, QueryModule env) throws XPathException {
        // Reads only the module declaration: the declarations of the module body are not compiled.
        Matcher m = MODULE_DECL.matcher(queryString);
        if (!m.find()) {
            throw new XPathException("A library module must start with a module declaration", "XPST0003");
        }
        env.setModuleNamespace(m.group(2));
    }

    public void parseProlog(String query, StaticContext env) throws XPathException {
        Tokenizer t = getTokenizer();
        this.env = env;
        t.tokenize(query);
        nextToken();
        while (t.currentToken != Token.EOF) {
            if (t.currentToken != Token.NAME || !t.currentTokenValue.equals("declare")) {
                throw new XPathException("Expected a prolog declaration, found " + t.currentTokenValue, "XPST0003");
            }
            nextToken();
            if (t.currentToken == Token.NAME && t.currentTokenValue.equals("namespace")) {
                nextToken();
                expect(Token.NAME);
                String prefix = t.currentTokenValue;
                nextToken();
                expect(Token.EQUALS);
                nextToken();
                expect(Token.STRING_LITERAL);
                namespaces.put(prefix, t.currentTokenValue);
                nextToken();
            } else if (t.currentToken == Token.NAME && t.currentTokenValue.equals("type")) {
                getParserExtension().parseTypeAliasDeclaration(this);
            } else {
                throw new XPathException("The stand-in reads only namespace and type declarations", "XPST0003");
            }
            expect(Token.SEMICOLON);
            nextToken();
        }
    }
}
