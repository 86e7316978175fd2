/*
 * Checks the leading magic number, then reads one-byte record codes until the stream ends and
 * replays each record as an event on a LinkedTreeBuilder. Strings are read as an int byte count
 * followed by that many UTF-8 bytes, and names as three such strings. Attribute records come
 * before the record of their element, so they are held in a list and passed to the builder only
 * once the element has been started.
 */
package com.welromex.ptree;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/**
 * Reads a ptree file, as written by PTreeEmitter, into a tree.
 */
public class PTreeReader {

    /**
     * Written by PTreeEmitter.open with writeInt as the first four bytes of the file;
     * package-private so that the emitter can share it.
     */
    static final int MAGIC = 0x50547231;

    /**
     * Read the tree from the stream, replaying its records into a tree builder; the result is a
     * GenericTreeInfo. A stream that does not start with the ptree magic number is refused.
     */
    public TreeInfo readTree(DataInputStream in, String systemId, Configuration config)
            throws IOException, XPathException {
        // readInt reads four bytes big-endian, matching writeInt; a stream shorter than four bytes
        // fails with an EOFException rather than this XPathException.
        if (in.readInt() != MAGIC) {
            throw new XPathException("Not a ptree file: " + systemId);
        }
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
        // read() returns -1 only at the end of the stream, so a file holding just the magic number
        // gives a builder that has received no events.
        for (int code = in.read(); code != -1; code = in.read()) {
            switch (code) {
                case 'D':
                    builder.startDocument(0);
                    break;
                case 'd':
                    builder.endDocument();
                    break;
                case 'A':
                    // Held, not passed on yet, because the builder must see its element's start
                    // before any attribute.
                    attributes.add(new AttributeInfo(readName(in), BuiltInAtomicType.UNTYPED_ATOMIC, readString(in), null, 0));
                    break;
                case 'E':
                    builder.startElement(readName(in), Untyped.getInstance(), null, 0);
                    for (AttributeInfo att : attributes) {
                        builder.attribute(att.getNodeName(), att.getType(), att.getValue(), null, 0);
                    }
                    builder.startContent();
                    // Cleared so that the next element does not inherit these attributes.
                    attributes.clear();
                    break;
                case 'e':
                    builder.endElement();
                    break;
                case 'T':
                    builder.characters(readString(in), null, 0);
                    break;
                case 'C':
                    builder.comment(readString(in), null, 0);
                    break;
                case 'P':
                    // Java evaluates arguments left to right, so the target is read before the
                    // data, in the order the emitter wrote them.
                    builder.processingInstruction(readString(in), readString(in), null, 0);
                    break;
                default:
                    // code is printed as a number, so an unknown 'X' record shows as 88.
                    throw new XPathException("Corrupt ptree file " + systemId + ": unknown record " + code);
            }
        }
        return builder.getTreeInfo();
    }

    /**
     * The three strings are read as prefix, URI and local name, the order the emitter writes them.
     */
    private static FingerprintedQName readName(DataInputStream in) throws IOException {
        return new FingerprintedQName(readString(in), readString(in), readString(in));
    }

    private static String readString(DataInputStream in) throws IOException {
        // The count comes from writeInt; readFully throws EOFException if fewer bytes remain.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
