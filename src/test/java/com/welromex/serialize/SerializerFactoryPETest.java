/*
 * Checks the professional serializer factory. serialize sends parsed XML through the receiver that
 * the factory builds from a set of output properties and returns the text. emit feeds an emitter
 * constructed directly, skipping the factory, and returns its bytes. The tests cover indentation,
 * character references, attribute order, binary and XQuery output, binary processing instructions,
 * sequence wrapping, the checking of property values and the operations that fail with a licence
 * error.
 */
package com.welromex.serialize;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

class SerializerFactoryPETest {

    /**
     * Clark-notation prefix of the Saxon namespace, put in front of the names of the extension
     * output properties.
     */
    static final String VNS = "{http://saxon.sf.net/}";

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    /**
     * The tests rely on the professional configuration handing out a SerializerFactoryPE.
     */
    final SerializerFactoryPE factory = (SerializerFactoryPE) config.getSerializerFactory();
    final PipelineConfiguration pipe = new PipelineConfiguration(config);

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * when the missing last value is read.
     */
    static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /** Serialize the XML text through the configuration's serializer factory. */
    String serialize(String xml, Properties p) throws XPathException {
        StringWriter out = new StringWriter();
        Sender.send(new StreamSource(new StringReader(xml)), factory.getReceiver(new StreamResult(out), pipe, p), null);
        return out.toString();
    }

    /** Send the XML text to an emitter made directly, writing to a byte stream. */
    static byte[] emit(String xml, Emitter emitter, Properties p) throws XPathException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        emitter.setOutputProperties(p);
        emitter.setStreamResult(new StreamResult(out));
        Sender.send(new StreamSource(new StringReader(xml)), emitter, null);
        return out.toByteArray();
    }

    @Test
    void indentationIsWrittenFromTheSettings() throws XPathException {
        Properties p = props("indent", "yes", "omit-xml-declaration", "yes",
                VNS + "indent-spaces", "2", VNS + "double-space", "b");
        // indent-spaces sets two spaces per level, double-space puts an empty line before b, and
        // the mixed content inside b stays on one line.
        assertEquals("<a>\n  <c>\n    <d/>\n  </c>\n\n  <b>text <i>mixed</i></b>\n</a>",
                serialize("<a><c><d/></c><b>text <i>mixed</i></b></a>", p));
        // Without indent-spaces the HTML output steps in by three spaces per level.
        assertEquals("<html>\n   <body>\n      <p>x <b>y</b></p>\n   </body>\n</html>",
                serialize("<html><body><p>x <b>y</b></p></body></html>", props("method", "html", "indent", "yes")));
    }

    @Test
    void characterRepresentation() throws XPathException {
        String doc = "<p a='é'>é ŝ €</p>";
        Properties ascii = props("omit-xml-declaration", "yes", "encoding", "US-ASCII", VNS + "character-representation", "hex");
        // US-ASCII cannot hold é, ŝ or €, so each becomes a hexadecimal reference, in the
        // attribute as well as in the text.
        assertEquals("<p a=\"&#xe9;\">&#xe9; &#x15d; &#x20ac;</p>", serialize(doc, ascii));
        ascii.setProperty(VNS + "character-representation", "decimal");
        assertEquals("<p a=\"&#233;\">&#233; &#349; &#8364;</p>", serialize(doc, ascii));

        // entity;decimal uses an HTML entity name where one exists and a decimal reference
        // otherwise, as for ŝ; entity alone falls back to hexadecimal, as the next case shows.
        assertEquals("<p a=\"&eacute;\">&eacute; &#349; &euro;</p>",
                serialize(doc, props("method", "html", VNS + "character-representation", "entity;decimal")));
        assertEquals("<p a=\"&eacute;\">&eacute; &#x15d; &euro;</p>",
                serialize(doc, props("method", "html", VNS + "character-representation", "entity")));
        assertEquals("<p a=\"&#xe9;\">&#xe9; &#x15d; &#x20ac;</p>",
                serialize(doc, props("method", "html", VNS + "character-representation", "hex")));
        // native writes the characters unescaped.
        assertEquals("<p a=\"é\">é ŝ €</p>",
                serialize(doc, props("method", "html", VNS + "character-representation", "native")));
        assertEquals("<p a=\"&#233;\">&#233; &#349; &#8364;</p>",
                serialize(doc, props("method", "xhtml", "omit-xml-declaration", "yes",
                        VNS + "character-representation", "decimal")));
    }

    @Test
    void extraMethodsNeedALicence() {
        Properties p = props("method", VNS + "xquery");
        // The xquery method is refused by the licence check, and the caller's properties are left
        // without an omit-xml-declaration entry.
        assertThrows(LicenseException.class, () -> factory.getReceiver(new StreamResult(new StringWriter()), pipe, p));
        assertNull(p.getProperty("omit-xml-declaration"));
    }

    @Test
    void binaryAndXQueryEmittersBehindTheCheck() throws XPathException {
        // The text of all elements is joined and whitespace is skipped, so the input reads
        // SGVsbG8= and decodes to the asserted Hello.
        assertEquals("Hello", new String(emit("<a>SGVs<b>bG8</b>\n=</a>", new Base64BinaryEmitter(), props()),
                StandardCharsets.ISO_8859_1));
        // Hex digits may be split by spaces and elements and are read in either case: 00, FF and
        // 1a give three bytes.
        assertArrayEquals(new byte[]{0, (byte) 0xff, 0x1a}, emit("<a>00 FF<b/>1a</a>", new HexBinaryEmitter(), props()));
        // An odd count of hex digits, and a character outside the Base64 alphabet in the next
        // line, both fail.
        assertThrows(XPathException.class, () -> emit("<a>0F1</a>", new HexBinaryEmitter(), props()));
        assertThrows(XPathException.class, () -> emit("<a>not*base64</a>", new Base64BinaryEmitter(), props()));

        Properties p = props("omit-xml-declaration", "yes");
        // Braces in text and in attribute values are doubled, as XQuery direct constructors
        // require, while &lt; stays escaped.
        assertEquals("<a x=\"{{1}}\">{{$b}} &lt; }}</a>",
                new String(emit("<a x='{1}'>{$b} &lt; }</a>", new XQueryEmitter(), p), StandardCharsets.UTF_8));
    }

    @Test
    void attributeOrder() throws XPathException {
        Properties p = props("omit-xml-declaration", "yes", VNS + "attribute-order", "c {urn:x}a");
        // Names listed in attribute-order come first in list order, c then x:a; the others, b and
        // a, follow in document order, with the namespace declaration ahead of all.
        assertEquals("<e xmlns:x=\"urn:x\" c=\"3\" x:a=\"1\" b=\"2\" a=\"0\"/>",
                serialize("<e xmlns:x='urn:x' x:a='1' b='2' a='0' c='3'/>", p));
    }

    @Test
    void recognizeBinary() throws XPathException {
        Receiver next = new XMLEmitter();
        // Only recognize-binary set to yes wraps next in a BinaryTextDecoder; no or an absent
        // property returns next itself.
        assertInstanceOf(BinaryTextDecoder.class, factory.addTextOutputFilter(next, props(VNS + "recognize-binary", "yes")));
        assertSame(next, factory.addTextOutputFilter(next, props(VNS + "recognize-binary", "no")));
        assertSame(next, factory.addTextOutputFilter(next, props()));
        // With the text method and recognize-binary, instructions named hex and b64 add the
        // characters shown, and an instruction with another name is dropped.
        assertEquals("x Hi! é", serialize("<a>x <?hex 48 69?><?b64 IQ==?> <?hex c3a9?><?other?></a>",
                props("method", "text", VNS + "recognize-binary", "yes")));
        // Without recognize-binary the text method drops the instruction, leaving x and the two
        // spaces around it.
        assertEquals("x  ", serialize("<a>x <?hex 4869?> </a>", props("method", "text")));
    }

    @Test
    void wrapResultSequence() throws XPathException {
        assertInstanceOf(SequenceWrapperPE.class, factory.newSequenceWrapper(new XMLEmitter()));
        // wrap-result-sequence puts the document inside w:document within w:sequence.
        assertEquals("<w:sequence xmlns:w=\"http://saxon.sf.net/\"><w:document><a><b/></a></w:document></w:sequence>",
                serialize("<a><b/></a>", props("omit-xml-declaration", "yes", VNS + "wrap-result-sequence", "yes")));
    }

    @Test
    void nextInChainNeedsALicence() {
        assertThrows(LicenseException.class,
                () -> factory.prepareNextStylesheet(pipe, "next.xsl", "file:/tmp/", new StreamResult(new StringWriter())));
    }

    @Test
    void checkOutputProperty() throws XPathException {
        // Values are normalized: boolean-like values such as ' true' or 'true' come back as yes,
        // while a newline, an attribute order of Clark names and a property in another namespace
        // come back unchanged.
        assertEquals("yes", factory.checkOutputProperty(VNS + "require-well-formed", " true"));
        assertEquals("{urn:x}a b", factory.checkOutputProperty(VNS + "attribute-order", "{urn:x}a b"));
        assertEquals("\r\n", factory.checkOutputProperty(VNS + "newline", "\r\n"));
        // A null value for indent-spaces gives null without a licence error, unlike a set value
        // for it or a null character-representation further down.
        assertNull(factory.checkOutputProperty(VNS + "indent-spaces", null));
        assertEquals("yes", factory.checkOutputProperty("indent", "true"));
        assertEquals("v", factory.checkOutputProperty("{urn:other}p", "v"));

        assertEquals("Serialization parameter {http://saxon.sf.net/}require-well-formed must be yes or no", assertThrows(XPathException.class,
                () -> factory.checkOutputProperty(VNS + "require-well-formed", "maybe")).getMessage());
        // A prefixed name is refused in attribute-order, which accepts Clark names and plain local
        // names.
        assertEquals("Serialization parameter {http://saxon.sf.net/}attribute-order: invalid name a:b", assertThrows(XPathException.class,
                () -> factory.checkOutputProperty(VNS + "attribute-order", "a:b")).getMessage());
        assertEquals("Unknown serialization parameter '{http://saxon.sf.net/}bogus'", assertThrows(XPathException.class,
                () -> factory.checkOutputProperty(VNS + "bogus", "x")).getMessage());
        assertThrows(LicenseException.class, () -> factory.checkOutputProperty(VNS + "indent-spaces", "1"));
        assertThrows(LicenseException.class, () -> factory.checkOutputProperty(VNS + "character-representation", null));
    }
}
