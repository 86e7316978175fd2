package com.welromex.expr;

import net.sf.saxon.expr.parser.ParserExtension;

/**
 * Parser extension that a licensed professional configuration installs on its XPath 3.1 and
 * pattern parsers, to accept the higher-order function syntax, which the engine's parser reads.
 * It is also the base of the XQuery extension of this edition.
 */
public class HofParserExtension extends ParserExtension {
}
