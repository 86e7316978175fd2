/*
 * Tests that an enterprise configuration gets the same behaviour whether it is built directly, by
 * class name, or through a transformer factory: it reports the "EE" edition, supplies its own
 * components, and keeps the licensed features checked here refused. Each test gets a fresh config
 * field and an XPath context over a controller of that same configuration, because JUnit builds a
 * new instance of the class for every test method. A setting changed in one test, such as turning
 * multithreading off, therefore never reaches another. Several assertions pin down the unlicensed
 * fallbacks: a plain Optimizer, a single-threaded ItemMappingIterator, and result documents
 * written on the caller's own thread.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.extfn.js.IXSLElementFactory;
import com.welromex.ee.optim.IndexedValue;
import com.welromex.ee.optim.MultithreadedItemMappingIterator;
import com.welromex.ee.optim.StaticQueryContextEE;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.trans.ThreadManagerEE;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.SkipValidator;
import com.welromex.ptree.PTreeSource;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class EnterpriseConfigurationTest {

    /**
     * Prefix shared by every configuration property name used below; each property is this prefix
     * plus a local name.
     */
    static final String FEATURE = "http://saxon.sf.net/feature/";
    /**
     * Fully qualified class name, so the class is looked up by name rather than referenced
     * directly, both by the factory method and by getInstance.
     */
    static final String EC = "com.welromex.config.EnterpriseConfiguration";

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * A major context over a controller of the same configuration; indexedClosures evaluates with
     * it, and the result-document test derives a minor context from it.
     */
    final XPathContext context = new XPathContextMajor(new Controller(config));

    /**
     * Drains the iterator, which returns null once it is exhausted, into a list of longs; every
     * item must be an Int64Value or the cast fails, so for the items 7, 8, 9 it gives [7, 8, 9].
     */
    static List<Long> longs(SequenceIterator iter) throws XPathException {
        List<Long> values = new ArrayList<>();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            values.add(((Int64Value) item).longValue());
        }
        return values;
    }

    @Test
    void enterpriseConfigurationStarts() throws Exception {
        // With a null first argument and the enterprise class name, the factory method builds that
        // class; the cast checks the returned type.
        EnterpriseConfiguration byName = (EnterpriseConfiguration) ProfessionalConfiguration.makeProfessionalConfiguration(null, EC);
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory(byName);
        // The three routes must agree: the directly built field, the one made by name, and the one
        // the transformer factory wrapped around byName holds.
        for (ProfessionalConfiguration c : List.of(config, byName, (ProfessionalConfiguration) factory.getConfiguration())) {
            assertEquals("EE", c.getEditionCode());
            assertInstanceOf(StaticQueryContextEE.class, c.newStaticQueryContext());
            // Both namespaces have a factory without any call to setExtensionElementNamespace, so
            // they are registered by default.
            assertInstanceOf(IXSLElementFactory.class, c.getExtensionElementFactory("http://welromex.com/ns/interactiveXSLT"));
            assertInstanceOf(SaxonElementFactory.class, c.getExtensionElementFactory("http://saxon.sf.net/"));
        }
        // A loader that knows no class of this project: only the loader's registered name finds the class.
        ClassLoader none = new ClassLoader(null) { };
        assertInstanceOf(EnterpriseConfiguration.class, config.getInstance(EC, none));
        // The same lookup on a plain professional configuration fails with XPathException, so
        // finding the class through this loader depends on the enterprise configuration, not on
        // the loader.
        assertThrows(XPathException.class, () -> new ProfessionalConfiguration().getInstance(EC, none));
    }

    @Test
    void licensedFeaturesStayOff() {
        // Without a licence the check throws rather than returning false, and the reason code it
        // carries is 3.
        assertEquals(3, assertThrows(LicenseException.class, () -> config.checkLicensedFeature(2, "streaming", -1)).getReason());
        // Compared by exact class, so the optimizer is the base Optimizer and not any subclass of
        // it.
        assertEquals(Optimizer.class, config.obtainOptimizer().getClass());
        LicenseException e = assertThrows(LicenseException.class, () -> config.checkLicensedFeature(4, "XQuery Update", -1));
        // The message ends with the feature name passed as the second argument, so a different
        // name changes the text.
        assertTrue(e.getMessage().endsWith("A license is needed to use XQuery Update"), e.getMessage());
        // Asking for an XQuery parser with the second argument true is refused with
        // IllegalArgumentException, not with a LicenseException.
        assertThrows(IllegalArgumentException.class, () -> config.newExpressionParser("XQ", true, 31));
        // A key supplied through a reader is refused with reason 5, even though it consists of
        // well-formed name=value lines.
        assertEquals(5, assertThrows(LicenseException.class,
                () -> config.supplyLicenseKey(new BufferedReader(new StringReader("Serial=1\nSAV=yes\nSAT=yes")))).getReason());
        // After the refused key none of the three feature codes reports licensed, so the refusal
        // left no licence behind.
        assertFalse(config.isLicensedFeature(1) || config.isLicensedFeature(2) || config.isLicensedFeature(4));
    }

    @Test
    void enterpriseProperties() {
        String bytecode = FEATURE + "generateByteCode";
        // Byte-code generation is on by default in this configuration.
        assertEquals(true, config.getConfigurationProperty(bytecode));
        // A string value is parsed into a Boolean: "off" reads back as false.
        config.setConfigurationProperty(bytecode, "off");
        assertEquals(false, config.getConfigurationProperty(bytecode));
        // A numeric string also reads back as true, so the accepted values are not limited to
        // on/off words.
        config.setConfigurationProperty(bytecode, "200");
        assertEquals(true, config.getConfigurationProperty(bytecode));
        // A Boolean object is accepted as it stands.
        config.setConfigurationProperty(bytecode, false);
        assertEquals(false, config.getConfigurationProperty(bytecode));
        // A string that parses as neither kind is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> config.setConfigurationProperty(bytecode, "maybe"));

        // A plain string property is stored and returned unchanged.
        config.setConfigurationProperty(FEATURE + "debugByteCodeDir", "/tmp/bc");
        assertEquals("/tmp/bc", config.getConfigurationProperty(FEATURE + "debugByteCodeDir"));
        String limits = FEATURE + "occurrenceLimits";
        // The default limits are the pair 100 and 250, read back in the same comma-separated
        // string form in which they are set.
        assertEquals("100,250", config.getConfigurationProperty(limits));
        config.setConfigurationProperty(limits, "50,300");
        assertEquals("50,300", config.getConfigurationProperty(limits));
        // A single integer is refused, and the message says that two are needed.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> config.setConfigurationProperty(limits, "50"))
                .getMessage().contains("must be two integers"));
        // The thread count is supplied as a string but read back as the Integer 3.
        config.setConfigurationProperty(FEATURE + "resultDocumentThreads", "3");
        assertEquals(3, config.getConfigurationProperty(FEATURE + "resultDocumentThreads"));

        SchemaURIResolver standard = config.getSchemaURIResolver();
        // The property returns the very resolver object that getSchemaURIResolver gives, compared
        // by identity.
        assertSame(standard, config.getConfigurationProperty(FEATURE + "schemaURIResolver"));
        SchemaURIResolver mine = new com.welromex.config.ee.StandardSchemaResolver(config);
        // Setting an object installs it, and the companion class-name property then reports that
        // object's class name.
        config.setConfigurationProperty(FEATURE + "schemaURIResolver", mine);
        assertSame(mine, config.getConfigurationProperty(FEATURE + "schemaURIResolver"));
        assertEquals(mine.getClass().getName(), config.getConfigurationProperty(FEATURE + "schemaURIResolverClass"));
        // A String is not a resolver, so setting it under this name is refused.
        assertThrows(IllegalArgumentException.class, () -> config.setConfigurationProperty(FEATURE + "schemaURIResolver", "x"));
    }

    @Test
    void byteCodeReport(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("report.xml");
        // Before any execution is logged, the report file holds only an empty marker element.
        config.createByteCodeReport(file.toString());
        assertEquals("<no-hot-spot-byte-code-generated/>", Files.readString(file).trim());
        // A candidate wrapping the literal 1 under the label "one"; the null first argument is
        // accepted by the constructor.
        ByteCodeCandidate candidate = new ByteCodeCandidate(null, Literal.makeLiteral(Int64Value.PLUS_ONE), "one");
        // Times of 3000 and 5000 are logged, and the report expects intTime 8 in microseconds, so
        // the 8000 in total is divided by 1000; intCount 2 counts both calls, one eval and one
        // iterate.
        config.obtainByteCodeMonitor().logExecution(candidate, "eval", 3000);
        config.obtainByteCodeMonitor().logExecution(candidate, "iterate", 5000);
        // Writing the report again replaces the marker with the statistics element.
        config.createByteCodeReport(file.toString());
        String report = Files.readString(file);
        assertTrue(report.startsWith("<stats unit='microseconds'>"), report);
        assertTrue(report.contains("intCount=\"2\" intTime=\"8\"") && report.contains("eval=\"1\" iterate=\"1\""), report);
    }

    @Test
    void indexedClosures() throws XPathException {
        // A literal holding the three-item sequence 7, 8, 9.
        Literal three = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(
                List.of(new Int64Value(7), new Int64Value(8), new Int64Value(9))));
        // With 10000 as the second argument the closure is an IndexedValue, and it still iterates
        // in the original order.
        IndexedValue value = assertInstanceOf(IndexedValue.class, config.makeClosure(three, 10000, context));
        assertEquals(List.of(7L, 8L, 9L), longs(value.iterate()));
        // With 0 in that argument the result is not indexed, so that number decides whether an
        // index is built.
        assertFalse(config.makeClosure(three, 0, context) instanceof IndexedValue);
        // makeSequenceExtent with the same argument also gives an indexed value.
        assertInstanceOf(IndexedValue.class, config.makeSequenceExtent(three, 10000, context));
    }

    @Test
    void multithreading() throws Exception {
        List<Int64Value> input = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            input.add(new Int64Value(i));
        }
        // Early items take longest, so they finish last; odd items map to nothing.
        ItemMappingFunction slowSquares = item -> {
            long n = ((Int64Value) item).longValue();
            try {
                // The wait is 5 * (8 - n) milliseconds: item 1 waits 35 ms and item 8 does not
                // wait at all, so under threads the work finishes in reverse input order.
                Thread.sleep(5 * (8 - n));
            } catch (InterruptedException e) {
                throw new XPathException(e);
            }
            // Even n maps to n squared and odd n maps to null, which drops the item: 2, 4, 6, 8
            // give 4, 16, 36, 64.
            return n % 2 == 1 ? null : Int64Value.makeIntegerValue(n * n);
        };
        SequenceIterator unlicensed = config.getMultithreadedItemMappingIterator(SequenceExtent.makeSequenceExtent(input).iterate(), slowSquares);
        // Without a licence the configuration hands back the plain single-threaded iterator,
        // compared by exact class.
        assertEquals(ItemMappingIterator.class, unlicensed.getClass());
        assertEquals(List.of(4L, 16L, 36L, 64L), longs(unlicensed));
        // The multithreaded iterator built directly yields the same list in input order despite
        // the reverse finishing order, so it restores the order of its input.
        assertEquals(List.of(4L, 16L, 36L, 64L),
                longs(new MultithreadedItemMappingIterator(SequenceExtent.makeSequenceExtent(input).iterate(), slowSquares)));
        XPathException failure = new XPathException("bad item", "XXXX0001");
        SequenceIterator failing = new MultithreadedItemMappingIterator(SequenceExtent.makeSequenceExtent(input).iterate(), item -> {
            throw failure;
        });
        // A failure in the mapping function comes out of next() as the very same exception object,
        // not wrapped in another.
        assertSame(failure, assertThrows(XPathException.class, failing::next));

        ThreadManagerEE manager = assertInstanceOf(ThreadManagerEE.class, config.makeThreadManager());
        // The completion service runs submitted tasks, and take() blocks until one has finished.
        CompletionService<Outcome<Boolean>> service = manager.getCompletionService();
        service.submit(() -> new Outcome<>(true));
        assertEquals(true, service.take().get().getResult());
        // Once multithreading is disallowed, the configuration makes no thread manager at all.
        config.setConfigurationProperty(FEATURE + "allow-multithreading", false);
        assertNull(config.makeThreadManager());
    }

    @Test
    void asynchronousResultDocumentsRunInTheCallersThreadWithoutALicence(@TempDir Path dir) throws Exception {
        // Two threads are requested; the final assertion shows that no task reached the completion
        // service even so.
        config.setConfigurationProperty(FEATURE + "resultDocumentThreads", "2");
        XPathContext caller = context.newMinorContext();
        // Records the thread each document is written on, in the order the writes happen.
        List<Thread> writers = new ArrayList<Thread>();
        for (final String name : new String[]{"a.xml", "b.xml"}) {
            // Asynchronous, with an href, multithreading allowed and a thread manager: only the licence is missing.
            ResultDocument document = new ResultDocument() {
                public boolean isAsynchronous() {
                    return true;
                }

                public Expression getHref() {
                    return Literal.makeLiteral(new StringValue(name));
                }

                // Records the current thread, then writes the string value of the content to a
                // file named by the href.
                public void processInstruction(Expression content, XPathContext c) throws XPathException {
                    writers.add(Thread.currentThread());
                    try {
                        Files.writeString(dir.resolve(name), content.evaluateItem(c).getStringValue());
                    } catch (IOException e) {
                        throw new XPathException(e);
                    }
                }
            };
            // The content is a string literal such as "<a.xml/>", written to the file verbatim as
            // text.
            config.processResultDocument(document, Literal.makeLiteral(new StringValue("<" + name + "/>")), caller);
        }
        assertEquals("<a.xml/>", Files.readString(dir.resolve("a.xml")));
        assertEquals("<b.xml/>", Files.readString(dir.resolve("b.xml")));
        // Both writes ran on the test's own thread, in the order the documents were processed.
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), writers);
        // The caller's context does have a ThreadManagerEE, yet poll() returns null, so nothing
        // was queued for another thread.
        assertNull(assertInstanceOf(ThreadManagerEE.class, caller.getThreadManager()).getCompletionService().poll());
    }

    @Test
    void streamabilityPropertyIsResolved() {
        // The property reads back as the string "off".
        assertEquals("off", config.getConfigurationProperty(FEATURE + "streamability"));
    }

    @Test
    void parameterizedURIResolver(@TempDir Path dir) throws Exception {
        // Installs the parameterized resolver on the configuration, which then returns it from
        // getURIResolver.
        config.setParameterizedURIResolver();
        PTreeURIResolver resolver = assertInstanceOf(PTreeURIResolver.class, config.getURIResolver());
        Path doc = Files.writeString(dir.resolve("doc.xml"), "<a n='1'/>");
        // The query after "?" does not change which file is resolved: the result is a StreamSource
        // whose system id is doc.xml inside dir.
        Source source = resolver.resolve("doc.xml?validation=strict&strip=all", dir.toUri().toString());
        assertEquals(doc, Path.of(new URI(assertInstanceOf(StreamSource.class, source).getSystemId())));
        // Parses the returned source into a linked tree to show that it reads as ordinary XML.
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(source, builder, null);
        // The first node on that axis from the root is the element a, so its attribute n must read
        // "1" as written.
        NodeImpl a = (NodeImpl) builder.getTreeInfo().getRootNode().iterateAxis((byte) 3).next();
        assertEquals("1", a.getAttributeValue("", "n"));
        // A .ptree href gives a PTreeSource whose system id is the href, with its query removed,
        // resolved against the base: file:/base/ plus data/doc.ptree.
        assertEquals("file:/base/data/doc.ptree",
                assertInstanceOf(PTreeSource.class, resolver.resolve("data/doc.ptree?x=1", "file:/base/")).getSystemId());
    }

    @Test
    void validityReporterAndAnnotationStripper() throws XPathException {
        assertInstanceOf(InvalidityReportGeneratorEE.class, config.createValidityReporter());
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe);
        List<SchemaType> types = new ArrayList<>();
        // Records the type passed with each element and attribute before forwarding the event to
        // the builder.
        ProxyReceiver recorder = new ProxyReceiver(builder) {
            public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
                types.add(type);
                super.startElement(name, type, location, properties);
            }

            public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
                    throws XPathException {
                types.add(type);
                super.attribute(name, type, value, location, properties);
            }
        };
        // Gives the recorder the same pipeline configuration as the builder it forwards to.
        recorder.setPipelineConfiguration(pipe);
        Receiver stripper = assertInstanceOf(SkipValidator.class, config.getAnnotationStripper(recorder));
        stripper.startDocument(0);
        // The element is sent as AnyType and the attribute as an integer, so there is an
        // annotation for the stripper to remove.
        stripper.startElement(new FingerprintedQName("", "", "a"), AnyType.getInstance(), null, 0);
        stripper.attribute(new FingerprintedQName("", "", "n"), BuiltInAtomicType.INTEGER, "1", null, 0);
        stripper.startContent();
        stripper.characters("x", null, 0);
        stripper.endElement();
        stripper.endDocument();
        // After the stripper, the element's type is Untyped and the attribute's type is
        // untypedAtomic, while the text "x" still reaches the tree.
        assertEquals(List.of(Untyped.getInstance(), BuiltInAtomicType.UNTYPED_ATOMIC), types);
        assertEquals("x", builder.getTreeInfo().getRootNode().getStringValue());
    }
}
