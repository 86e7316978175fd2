package com.welromex.serialize;

import java.util.HexFormat;

/**
 * Emitter for the vendor hexBinary output method, which writes the bytes that the hexadecimal text
 * content encodes.
 */
public class HexBinaryEmitter extends Base64BinaryEmitter {

    /**
     * Decode hexadecimal text (either case) into bytes.
     */
    protected byte[] decode(String text) {
        // Odd length or a non-hex digit throws IllegalArgumentException, which close reports.
        return HexFormat.of().parseHex(text);
    }
}
