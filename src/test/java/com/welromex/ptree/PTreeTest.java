/*
 * Round-trips XML through the ptree format. write parses a string into a PTreeEmitter that stores
 * the tree in doc.ptree under the temporary directory, then returns a PTreeSource pointing at that
 * file, whose load rebuilds the tree. The tests check that node kinds, names, namespaces and
 * values survive, that loading releases its file, and how the configuration, the URI resolver and
 * the loader deal with licences, bad URIs and files of another format.
 */
package com.welromex.ptree;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

class PTreeTest {

    final ProfessionalConfiguration config = new ProfessionalConfiguration();

    @TempDir
    Path dir;

    /**
     * Every call writes to the same file name, so a second write in one test replaces the first
     * document.
     */
    PTreeSource write(String xml) throws XPathException {
        String uri = dir.resolve("doc.ptree").toUri().toString();
        PTreeEmitter emitter = new PTreeEmitter(new PipelineConfiguration(config));
        emitter.setStreamResult(new StreamResult(uri));
        Sender.send(new StreamSource(new StringReader(xml)), emitter, null);
        PTreeSource source = new PTreeSource();
        source.setSystemId(uri);
        return source;
    }

    @Test
    void writtenTreeIsReadBack() throws XPathException {
        // The input mixes a processing instruction, a prefixed element and attribute, an escaped
        // attribute value, text, an empty element, a comment and a non-ASCII character.
        PTreeSource source = write("<?pi data?><p:a xmlns:p='urn:p' p:x='1' y='&lt;2'>t<b/><!--c-->é</p:a>");
        TreeInfo tree = source.load(config);
        NodeInfo doc = tree.getRootNode();
        assertEquals(source.getSystemId(), doc.getSystemId());
        AxisIterator top = doc.iterateAxis(AxisInfo.CHILD);
        NodeInfo pi = top.next();
        assertEquals(Type.PROCESSING_INSTRUCTION, pi.getNodeKind());
        assertEquals("pi", pi.getLocalPart());
        assertEquals("data", pi.getStringValue());
        NodeInfo a = top.next();
        assertNull(top.next());
        assertEquals("p", a.getPrefix());
        assertEquals("urn:p", a.getURI());
        assertEquals("a", a.getLocalPart());
        // The string value of a joins its text nodes t and é; the comment adds nothing and b is
        // empty.
        assertEquals("té", a.getStringValue());
        AxisIterator atts = a.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo x = atts.next();
        assertEquals("urn:p", x.getURI());
        assertEquals("x", x.getLocalPart());
        assertEquals("1", x.getStringValue());
        assertEquals("<2", atts.next().getStringValue());
        AxisIterator children = a.iterateAxis(AxisInfo.CHILD);
        assertEquals("t", children.next().getStringValue());
        assertEquals("b", children.next().getLocalPart());
        assertEquals(Type.COMMENT, children.next().getNodeKind());
        assertEquals("é", children.next().getStringValue());
    }

    @Test
    void loadClosesTheFile() throws XPathException {
        PTreeSource source = write("<a/>");
        // The cast needs a JVM whose operating-system bean implements the Unix interface, which
        // supplies the descriptor count.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            source.load(config);
        }
        // If each of the 20 loads left its file open the count would grow by at least 20; the
        // strict bound still allows a few descriptors opened for other reasons.
        assertTrue(os.getOpenFileDescriptorCount() < open + 20);
    }

    @Test
    void resolveSourceNeedsALicence() throws Exception {
        PTreeSource source = write("<a/>");
        // The professional configuration answers a PTreeSource, and a StreamSource that is also a
        // PullProvider, with a licence error, but returns null for a plain StreamSource.
        assertThrows(LicenseException.class, () -> config.resolveSource(source, config));
        class Pull extends StreamSource implements PullProvider {
        }
        assertThrows(LicenseException.class, () -> config.resolveSource(new Pull(), config));
        assertNull(config.resolveSource(new StreamSource("file:/none.xml"), config));
    }

    @Test
    void invalidHrefWithABaseIsATransformerException() {
        assertThrows(TransformerException.class, () -> new PTreeURIResolver().resolve("a b?c=d", "file:/base/"));
    }

    @Test
    void otherFilesAreRefused() throws Exception {
        Path file = Files.writeString(dir.resolve("x.xml"), "<a/>");
        PTreeSource source = new PTreeSource();
        source.setSystemId(file.toUri().toString());
        // A file that is not in ptree format fails with a message starting Not a ptree, and a
        // relative system ID fails as well.
        assertTrue(assertThrows(XPathException.class, () -> source.load(config)).getMessage().startsWith("Not a ptree"));
        source.setSystemId("relative/x.ptree");
        assertThrows(XPathException.class, () -> source.load(config));
    }
}
