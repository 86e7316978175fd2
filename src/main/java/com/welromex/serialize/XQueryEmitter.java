package com.welromex.serialize;

import net.sf.saxon.serialize.XMLEmitter;

/**
 * Emitter for the vendor xquery output method, which writes the result in XQuery syntax.
 */
public class XQueryEmitter extends XMLEmitter {
}
