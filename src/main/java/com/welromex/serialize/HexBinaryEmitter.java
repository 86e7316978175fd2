package com.welromex.serialize;

import net.sf.saxon.serialize.Emitter;

/**
 * Emitter for the vendor hexBinary output method, which writes the bytes that the hexadecimal text
 * content encodes.
 */
public class HexBinaryEmitter extends Emitter {
}
