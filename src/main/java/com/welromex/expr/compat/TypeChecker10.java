package com.welromex.expr.compat;

import net.sf.saxon.expr.parser.TypeChecker;

/**
 * Type checker for backwards-compatible (XPath 1.0) mode, used by a licensed professional
 * configuration.
 */
public class TypeChecker10 extends TypeChecker {
}
