package com.welromex.ptree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Receiver for the vendor ptree output method, which writes the tree it receives as a ptree file
 * that PTreeReader reads back. The file is the magic number PTreeReader.MAGIC followed by one record
 * per event: a one-byte code, then its strings (each an int byte count and UTF-8 bytes). Names are
 * written as prefix, URI and local name; the attributes of an element are written as records
 * before the element's own record.
 */
public class PTreeEmitter extends Emitter {

    /**
     * Created by open; every record method writes through it, so open must run before any event
     * arrives.
     */
    private DataOutputStream out;
    /**
     * Name of the element whose start tag is open, kept from startElement until startContent
     * writes its record.
     */
    private NodeName elementName;

    /**
     * Create the emitter for a pipeline.
     */
    public PTreeEmitter(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    /**
     * Open the output and write the magic number.
     */
    public void open() throws XPathException {
        // Buffered, so records reach the underlying stream only when close flushes them.
        out = new DataOutputStream(new BufferedOutputStream(getOutputStream()));
        try {
            // The same constant that PTreeReader checks first, so writer and reader stay in step.
            out.writeInt(PTreeReader.MAGIC);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Writes one record. Each string is preceded by its length in bytes, not characters: "é"
     * counts 2. An empty string is still written, as a zero count, so each code always carries the
     * same number of strings and the reader knows where the record ends.
     */
    private void record(int code, String... strings) throws XPathException {
        try {
            out.writeByte(code);
            for (String s : strings) {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Write a document-start record.
     */
    public void startDocument(int properties) throws XPathException {
        // Codes are single bytes, and each one must match a case in PTreeReader.readTree.
        record('D');
    }

    /**
     * Write a document-end record.
     */
    public void endDocument() throws XPathException {
        record('d');
    }

    /**
     * Note the element's name: its record follows its attribute records.
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) {
        // No record is written yet: the attribute events come after this, and the element record
        // must follow them.
        elementName = name;
    }

    /**
     * Write an attribute record.
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) throws XPathException {
        // Written as prefix, URI, local name, then value, the order in which the reader calls
        // readName and then readString.
        record('A', name.getPrefix(), name.getURI(), name.getLocalPart(), value.toString());
    }

    /**
     * Write the element record, after its attributes.
     */
    public void startContent() throws XPathException {
        // The attribute records are already written, so the reader has collected them before it
        // builds this element.
        record('E', elementName.getPrefix(), elementName.getURI(), elementName.getLocalPart());
    }

    /**
     * Write an element-end record.
     */
    public void endElement() throws XPathException {
        record('e');
    }

    /**
     * Write a text record.
     */
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        record('T', chars.toString());
    }

    /**
     * Write a comment record.
     */
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        record('C', content.toString());
    }

    /**
     * Write a processing-instruction record with target and data.
     */
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        record('P', target, data.toString());
    }

    /**
     * Flush the records and close the output.
     */
    public void close() throws XPathException {
        try {
            // Flush first: records still in the buffer are not otherwise passed on to the output
            // stream.
            out.flush();
        } catch (IOException e) {
            throw new XPathException(e);
        }
        super.close();
    }
}
