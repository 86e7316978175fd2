package com.welromex.serialize;

import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

/**
 * Emitter for the vendor xquery output method, which writes the result in XQuery syntax: the
 * markup is written as direct constructors, with curly braces in text and attribute values
 * doubled so that they are not read as enclosed expressions.
 */
public class XQueryEmitter extends XMLEmitter {

    /**
     * Escape as for XML, and double each curly brace.
     */
    protected void writeEscaped(CharSequence chars, boolean inAttribute) throws XPathException {
        // Braces are doubled before XML escaping: the text a{b} is written as a{{b}}.
        super.writeEscaped(chars.toString().replace("{", "{{").replace("}", "}}"), inAttribute);
    }
}
