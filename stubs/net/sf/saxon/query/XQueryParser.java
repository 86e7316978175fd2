// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.expr.parser.XPathParser;

public class XQueryParser extends XPathParser {
}
