// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

public class XPathParser {

    private final Tokenizer tokenizer = new Tokenizer();
    private ParserExtension parserExtension = new ParserExtension();
    protected StaticContext env;
    protected final HashMap<String, String> namespaces =
            new HashMap<String, String>(Map.of("xs", NamespaceConstant.SCHEMA));

    /**
     * Ignores its arguments; Saxon's parser records the language and version.
     */
    public void setLanguage(int language, int version) {
    }

    public void setParserExtension(ParserExtension extension) {
        parserExtension = extension;
    }

    public ParserExtension getParserExtension() {
        return parserExtension;
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    public void nextToken() throws XPathException {
        tokenizer.next();
    }

    public void expect(int token) throws XPathException {
        if (tokenizer.currentToken != token) {
            throw new XPathException("Expected token " + token + ", found " + tokenizer.currentToken, "XPST0003");
        }
    }

    public StructuredQName makeStructuredQName(String lexicalName, String defaultUri) throws XPathException {
        int colon = lexicalName.indexOf(':');
        if (colon >= 0) {
            // Only the xs prefix resolves, from this fixed map; Saxon asks the static context.
            String uri = namespaces.get(lexicalName.substring(0, colon));
            if (uri == null) {
                throw new XPathException("Namespace prefix " + lexicalName.substring(0, colon) + " has not been declared", "XPST0081");
            }
            return new StructuredQName(lexicalName.substring(0, colon), uri, lexicalName.substring(colon + 1));
        }
        return new StructuredQName("", defaultUri, lexicalName);
    }

    /**
     * Only xs atomic type names parse here; Saxon accepts the full item type syntax.
     */
    public ItemType parseItemType() throws XPathException {
        expect(Token.NAME);
        StructuredQName name = makeStructuredQName(tokenizer.currentTokenValue, "");
        SchemaType type = name.getURI().equals(NamespaceConstant.SCHEMA)
                ? BuiltInType.getSchemaTypeByLocalName(name.getLocalPart()) : null;
        if (!(type instanceof AtomicType)) {
            throw new XPathException("Unknown atomic type " + tokenizer.currentTokenValue, "XPST0051");
        }
        nextToken();
        return (AtomicType) type;
    }
}
