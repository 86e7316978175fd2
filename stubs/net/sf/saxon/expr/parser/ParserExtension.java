// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

public class ParserExtension {

    public void parseTypeAliasDeclaration(XQueryParser parser) throws XPathException {
        throw new XPathException("Type alias declarations require a licensed edition", "XPST0003");
    }
}
