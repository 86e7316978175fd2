package com.welromex.serialize;

import java.io.IOException;
import java.util.Base64;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;

/**
 * Emitter for the vendor base64Binary output method, which writes the bytes that the base64 text
 * content encodes. Markup is dropped; whitespace in the text is ignored.
 */
public class Base64BinaryEmitter extends Emitter {

    private final StringBuilder content = new StringBuilder();

    /**
     * Collect text content; it is decoded when the output is closed.
     */
    public void characters(CharSequence chars, Location location, int properties) {
        // Text from every characters call is joined before decoding, so encoded text split across
        // several text nodes still decodes as one.
        content.append(chars);
    }

    /**
     * Decode the encoded text into bytes.
     */
    protected byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * Decode the collected text and write the bytes to the output stream.
     */
    public void close() throws XPathException {
        // The basic Base64 decoder rejects whitespace, so all of it is removed first.
        String text = content.toString().replaceAll("\\s", "");
        try {
            // Empty content writes no bytes. HexBinaryEmitter overrides decode.
            getOutputStream().write(decode(text));
        } catch (IllegalArgumentException e) {
            // Both the Base64 and the hex decoder report malformed text with
            // IllegalArgumentException.
            throw new XPathException("Cannot decode the text content as binary: " + e.getMessage());
        } catch (IOException e) {
            throw new XPathException(e);
        }
        super.close();
    }
}
