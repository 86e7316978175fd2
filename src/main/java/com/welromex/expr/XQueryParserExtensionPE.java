package com.welromex.expr;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Parser extension that uses the 3.1 set of reserved namespaces and accepts type alias
 * declarations.
 */
public class XQueryParserExtensionPE extends HofParserExtension {

    protected boolean isReservedInQuery(String uri) {
        return NamespaceConstant.isReservedInQuery31(uri);
    }

    /**
     * Parse a type alias declaration and register the alias with the package's type alias manager.
     *
     * @param parser the the XQuery parser
     * @throws net.sf.saxon.trans.XPathException if static errors are detected
     */
    @Override
    public void parseTypeAliasDeclaration(XQueryParser parser) throws XPathException {
        // The alias name, an equals sign and an item type must follow in that order. Each
        // expect() fails with a static error on any other token. The empty default URI leaves an
        // unprefixed alias name in no namespace.
        parser.nextToken();
        parser.expect(Token.NAME);
        StructuredQName typeName = parser.makeStructuredQName(
                parser.getTokenizer().currentTokenValue, "");

        parser.nextToken();
        parser.expect(Token.EQUALS);
        parser.nextToken();
        ItemType typeDef = parser.parseItemType();
        parser.getStaticContext().getPackageData().obtainTypeAliasManager().registerTypeAlias(typeName, typeDef);
    }
}
