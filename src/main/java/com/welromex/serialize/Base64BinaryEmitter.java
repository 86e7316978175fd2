package com.welromex.serialize;

import net.sf.saxon.serialize.Emitter;

/**
 * Emitter for the vendor base64Binary output method, which writes the bytes that the base64 text
 * content encodes.
 */
public class Base64BinaryEmitter extends Emitter {
}
