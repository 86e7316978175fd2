package com.welromex.xsltextn;

import net.sf.saxon.trans.TypeAliasManager;

/**
 * Holds the type aliases declared in a package (xsl:type or an XQuery type declaration), for a
 * licensed professional configuration.
 */
public class TypeAliasManagerPE extends TypeAliasManager {
}
