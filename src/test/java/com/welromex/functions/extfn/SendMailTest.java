/*
 * Tests the vendor send-mail function against an in-process GreenMail SMTP server bound to the
 * loopback address. Options are passed as a map built by map(), and the function is found through
 * VendorFunctionSetPETest's lookup helper and called with this class's dynamic context. Tests that
 * deliver mail read the server's received messages and check headers, multipart bodies and
 * attachments taken from a string, a file or a URI. They also check that node content is
 * serialized as HTML. The server starts only when port() is called and is stopped after every
 * test; the error test never starts it.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welromex.config.ProfessionalConfiguration;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class SendMailTest {

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final XPathContext context = new XPathContextMajor(new Controller(config));
    /**
     * Port 0 with dynamicPort makes the server choose a free port, which port() reads back after
     * starting it.
     */
    final GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    @AfterEach
    void stopServer() {
        server.stop();
    }

    static HashTrieMap map(Object... entries) {
        HashTrieMap map = new HashTrieMap();
        // Arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException; string values are wrapped as StringValue, and anything
        // else must already be a GroundedValue such as a sequence or map.
        for (int i = 0; i < entries.length; i += 2) {
            map.initialPut(new StringValue((String) entries[i]), entries[i + 1] instanceof String
                    ? new StringValue((String) entries[i + 1]) : (GroundedValue) entries[i + 1]);
        }
        return map;
    }

    Sequence sendMail(Sequence... args) throws XPathException {
        // Arity follows the argument count, which chooses between the three-argument form and the
        // form that takes attachments.
        Function f = VendorFunctionSetPETest.lookUp(VendorFunctionSetPETest.VENDOR, "send-mail", args.length,
                new IndependentContext(config));
        return f.call(context, args);
    }

    String port() {
        // Starting the server here means port() must run before the options map is built, since
        // the port is only known once the server listens; it is passed as a string option.
        server.start();
        return Integer.toString(server.getSmtp().getPort());
    }

    @Test
    void sendsWithRecipientsAndAttachment() throws Exception {
        HashTrieMap options = map("smtp-server", "127.0.0.1", "port", port(), "from", "sender@example.com",
                "realname", "Mail Sender", "to", VendorFunctionSetPETest.strings("ann@example.com", "Bob Bee <bob@example.com>"),
                "cc", "cy@example.com");
        HashTrieMap attachment = map("setfilename", "notes.txt", "mimeType", "text/plain", "stringContent", "attached text");
        assertSame(BooleanValue.TRUE, sendMail(options, new StringValue("Greetings"), new StringValue("Body text"), attachment));

        MimeMessage[] received = server.getReceivedMessages();
        // Two To addresses plus one Cc yield three received copies, and their shared Message-ID
        // shows they come from a single send.
        assertEquals(3, received.length);
        for (MimeMessage copy : received) {
            assertEquals(received[0].getMessageID(), copy.getMessageID());
        }
        MimeMessage m = received[0];
        assertEquals("Greetings", m.getSubject());
        // The realname option becomes the display name on the from address.
        assertEquals("Mail Sender <sender@example.com>", m.getFrom()[0].toString());
        assertEquals("[ann@example.com, Bob Bee <bob@example.com>]", List.of(m.getRecipients(Message.RecipientType.TO)).toString());
        assertEquals("cy@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        MimeMultipart parts = (MimeMultipart) m.getContent();
        // Adding an attachment makes the body a multipart: the text first, then one part per
        // attachment.
        assertEquals(2, parts.getCount());
        assertEquals("Body text", parts.getBodyPart(0).getContent());
        BodyPart attached = parts.getBodyPart(1);
        assertEquals("notes.txt", attached.getFileName());
        assertEquals("attached text", attached.getContent());
    }

    @Test
    void attachmentsFromAFileAndAURIArrive(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.csv"), "x,y");
        HashTrieMap options = map("smtp-server", "127.0.0.1", "port", port(), "to", "ann@example.com");
        // Attachments supplied as a sequence of maps each become their own part after the body,
        // which is why they are read at indexes 1 and 2.
        sendMail(options, new StringValue("Files"), new StringValue("Body"), new SequenceExtent(List.of(
                map("setfilename", "f.csv", "mimeType", "text/csv", "contentFromFile", file.toString()),
                map("setfilename", "u.txt", "mimeType", "text/plain", "contentFromURI", file.toUri().toString()))));
        MimeMultipart parts = (MimeMultipart) server.getReceivedMessages()[0].getContent();
        assertEquals("f.csv", parts.getBodyPart(1).getFileName());
        assertTrue(parts.getBodyPart(1).getContentType().startsWith("text/csv"));
        // The file attachment is checked through its raw byte stream, while the URI attachment is
        // read as text content.
        assertEquals("x,y", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
        assertEquals("x,y", parts.getBodyPart(2).getContent());
    }

    @Test
    void optionalOptionsMayBeAbsent() throws Exception {
        HashTrieMap options = map("smtp-server", "127.0.0.1", "port", port(), "to", "ann@example.com");
        assertSame(BooleanValue.TRUE, sendMail(options, new StringValue("Short"), new StringValue("Plain")));
        MimeMessage m = server.getReceivedMessages()[0];
        assertEquals("Short", m.getSubject());
        // With no attachment the content is a plain string rather than a multipart; trim drops any
        // line ending added in transport.
        assertEquals("Plain", ((String) m.getContent()).trim());
    }

    @Test
    void nodeContentIsSerializedAsHtml() throws Exception {
        // parse-html yields a document node, and passing it as the content argument is what makes
        // send-mail serialize it.
        Sequence page = VendorFunctionSetPETest.lookUp(VendorFunctionSetPETest.VENDOR, "parse-html", 1,
                new IndependentContext(config)).call(context, new Sequence[]{new StringValue("<p>Hello<br>there")});
        HashTrieMap options = map("smtp-server", "127.0.0.1", "port", port(), "to", "ann@example.com");
        sendMail(options, new StringValue("Page"), page);
        String body = (String) server.getReceivedMessages()[0].getContent();
        // (?s) lets .* cross line breaks; br[^>/]* accepts attributes but no self-closing slash,
        // so the body must be HTML serialization and not XML.
        assertTrue(body.matches("(?s)<html.*<body>\\s*<p>Hello<br[^>/]*>there</p>.*"), body);
    }

    @Test
    void configurationAndSendingErrors() throws Exception {
        HashTrieMap noTo = map("smtp-server", "127.0.0.1", "port", "25");
        assertEquals("Error: No toRecipient(s) found", assertThrows(XPathException.class,
                () -> sendMail(noTo, new StringValue("s"), new StringValue("c"))).getMessage());
        HashTrieMap badPort = map("smtp-server", "127.0.0.1", "port", "twenty-five", "to", "ann@example.com");
        // The port option is parsed as an integer, and the parse exception's text is appended to
        // the message.
        assertEquals("saxon:send-mail: Invalid port number For input string: \"twenty-five\"", assertThrows(XPathException.class,
                () -> sendMail(badPort, new StringValue("s"), new StringValue("c"))).getMessage());
        HashTrieMap shortAttachment = map("setfilename", "a.txt", "stringContent", "x");
        HashTrieMap options = map("smtp-server", "127.0.0.1", "port", "25", "to", "ann@example.com");
        // The attachment map has only two entries, which is rejected by count; the expected text
        // keeps its doubled space exactly.
        assertEquals("Invalid number of arguments  for attachment map", assertThrows(XPathException.class, () -> sendMail(options, new StringValue("s"),
                new StringValue("c"), shortAttachment)).getMessage());
        int closedPort;
        // Opening and then closing a socket on port 0 gives a port with nothing listening on it,
        // so connecting there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HashTrieMap refused = map("smtp-server", "127.0.0.1", "port", Integer.toString(closedPort),
                "to", new SequenceExtent(List.of(new StringValue("ann@example.com"))));
        assertTrue(assertThrows(XPathException.class, () -> sendMail(refused, new StringValue("s"), new StringValue("c")))
                .getMessage().startsWith("Send-mail authentication failure: Couldn't connect to host"));
    }
}
