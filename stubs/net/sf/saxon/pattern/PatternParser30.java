// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.parser.XPathParser;

public class PatternParser30 extends XPathParser {
}
