/*
 * Exercises the streaming layer of the XSLT engine. It checks streamability analysis for adjunct
 * classes, feeds and watches that push items through a watch manager, and streamed instructions
 * whose results must equal those of their unstreamed rewrites. It also covers accumulators, the
 * xsl:number rewrite, merge sources and the configuration's streaming entry points. The expression
 * trees are built by hand with the helpers step, path, data and call. Parsed trees come from
 * parse, pushed event streams come from stream, and file-based StreamInstr runs go through
 * streamed. Each test gets fresh fields under JUnit's default per-method lifecycle, but within one
 * test the shared `out` keeps every item written to it.
 */
package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.stream.adjunct.AbsorbingFunctionCallAdjunct;
import com.welromex.ee.stream.adjunct.DocumentSorterAdjunct;
import com.welromex.ee.stream.adjunct.FilterFnStreamer;
import com.welromex.ee.stream.adjunct.FoldStreamer;
import com.welromex.ee.stream.adjunct.MergeInstrAdjunct;
import com.welromex.ee.stream.adjunct.MinimaxStreamer;
import com.welromex.ee.stream.adjunct.RootStreamer;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;
import com.welromex.functions.registry.XPath31HOFunctionSet;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.ItemWithMergeKeys;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.functions.InsertBefore;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

class StreamingTest {

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * The dynamic context used for every iterate call; its Controller is also the source of the
     * pipeline configuration in the entry-point test.
     */
    final XPathContextMajor ctx = new Controller(config).newXPathContext();
    /**
     * Collects results from feeds, watches and template actions and is never cleared, so within a
     * test later assertions see earlier items too.
     */
    final SequenceOutputter out = new SequenceOutputter(config.makePipelineConfiguration());
    /**
     * Static context for a streamed document node with striding posture, the starting point for
     * most streamability checks.
     */
    final ContextItemStaticInfo striding = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);
    final StylesheetPackage pack = new StylesheetPackage(config);
    /**
     * The anonymous context returns `pack` as its package data, so expressions given `rsc` belong
     * to the same package whose accumulator registry the accumulator test fills.
     */
    final RetainedStaticContext rsc = new IndependentContext(config) {
        public PackageData getPackageData() {
            return pack;
        }
    }.makeRetainedStaticContext();
    /**
     * Injected per test; streamed writes in.xml here, and functionClassesReachTheirStreamers later
     * reads that same file back.
     */
    @TempDir
    Path dir;

    /**
     * Builds an axis step with a name test in no namespace: the attribute axis gets an
     * attribute-node test, and every other axis an element test. For example, step(CHILD, "v") is
     * child::v.
     */
    static Expression step(byte axis, String name) {
        return new AxisExpression(axis, new NameTest(axis == AxisInfo.ATTRIBUTE ? Type.ATTRIBUTE : Type.ELEMENT, "", name, null));
    }

    static Expression path(Expression start, String... steps) {
        for (String c : steps) {
            Expression step = c.startsWith("@") ? step(AxisInfo.ATTRIBUTE, c.substring(1)) : step(AxisInfo.CHILD, c);
            start = start == null ? step : new SlashExpression(start, step);
        }
        return start;
    }

    /**
     * Wraps an expression in fn:data with no retained static context, so callers that need one
     * must set it on the result.
     */
    static Expression data(Expression e) {
        return SystemFunction.makeCall("data", null, e);
    }

    /**
     * Drains the iterator to its end, taking each item's string value; the iterator cannot be
     * reused afterwards.
     */
    static List<String> strings(SequenceIterator it) throws XPathException {
        List<String> list = new ArrayList<>();
        for (Item i = it.next(); i != null; i = it.next()) {
            list.add(i.getStringValue());
        }
        return list;
    }

    /**
     * Converts everything `out` has collected so far, not only the items from the latest step.
     */
    List<String> output() throws XPathException {
        return strings(SequenceExtent.makeSequenceExtent(out.getList()).iterate());
    }

    /**
     * Returns the document node of a linked tree; callers take its first child to reach the
     * document element.
     */
    NodeInfo parse(String xml) throws XPathException {
        LinkedTreeBuilder b = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), b, null);
        return b.getTreeInfo().getRootNode();
    }

    /** Sends a document into the pipeline the streaming entry points build in front of a watch manager. */
    static void stream(String xml, WatchManager wm) throws XPathException {
        // The buffer sits in front of the manager and is also registered on it; both links are
        // made before Sender pushes any event, with ContentDetector first in the chain.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);
        Sender.send(new StreamSource(new StringReader(xml)), new ContentDetector(stb), null);
    }

    /** A call of f($p0, $p1) { ($p1, data($p0/v/@n)) }, declared absorbing, with "n:" as $p1. */
    UserFunctionCall absorbingCall(Expression streamedArg) {
        // Parameter slots 0 and 1 match the LocalVariableReferences in the body. $p0 accepts any
        // sequence and $p1 a single string. The body emits $p1 first and then every n attribute of
        // the v children of $p0. For example, for doc/item over <item><v n='1'/><v n='2'/></item>
        // the result is n:,1,2.
        StreamableUserFunction f = (StreamableUserFunction) config.newUserFunction(false, FunctionStreamability.ABSORBING);
        f.setDeclaredStreamability(FunctionStreamability.ABSORBING);
        UserFunctionParameter[] params = {new UserFunctionParameter(), new UserFunctionParameter()};
        for (int i = 0; i < 2; i++) {
            params[i].setSlotNumber(i);
            params[i].setRequiredType(i == 0 ? SequenceType.ANY_SEQUENCE : SequenceType.SINGLE_STRING);
        }
        f.setParameterDefinitions(params);
        Expression values = new SlashExpression(new LocalVariableReference(params[0]), step(AxisInfo.CHILD, "v"));
        f.setBody(new Block(new Expression[]{new LocalVariableReference(params[1]),
                data(new SlashExpression(values, step(AxisInfo.ATTRIBUTE, "n")))}));
        // The streamed expression binds to $p0 and the literal "n:" to $p1, so "n:" appears once
        // per call, ahead of all the values.
        UserFunctionCall call = new UserFunctionCall(f, new Expression[]{streamedArg, new StringLiteral("n:")});
        call.setRetainedStaticContext(rsc);
        return call;
    }

    @Test
    void adjunctsComputeStreamability() throws XPathException {
        // Reasons accumulate across every check in this test, so each index asserted below counts
        // everything recorded earlier.
        List<String> reasons = new ArrayList<>();
        PostureAndSweep ps = Streamability.getStreamability(new DocumentSorter(path(null, "item")), striding, reasons);
        assertEquals(Posture.STRIDING, ps.getPosture());
        assertEquals(Sweep.CONSUMING, ps.getSweep());
        // The same sorter in a climbing element context is refused as roaming and free-ranging,
        // and its reason ends the second entry.
        ContextItemStaticInfo climbing = new ContextItemStaticInfoEE(NodeKindTest.ELEMENT, false, Posture.CLIMBING);
        assertSame(PostureAndSweep.ROAMING_AND_FREE_RANGING,
                Streamability.getStreamability(new DocumentSorter(path(null, "item")), climbing, reasons));
        assertTrue(reasons.get(1).endsWith("requires sorting nodes into document order"), reasons.toString());

        // A merge source that names a document URI and selects a striding child path is grounded
        // and motionless.
        Expression uris = new StringLiteral("a.xml");
        MergeInstr merge = new MergeInstr(new MergeInstr.MergeSource(uris, path(null, "doc", "row")));
        assertSame(PostureAndSweep.GROUNDED_AND_MOTIONLESS, Streamability.getStreamability(merge, striding, reasons));
        // Called directly, the adjunct records one refusal for a source with no for-each-stream
        // and one for a descendant select; these become entries 2 and 3.
        MergeInstrAdjunct adjunct = new MergeInstrAdjunct();
        adjunct.setExpression(new MergeInstr(new MergeInstr.MergeSource(null, path(null, "row"))));
        adjunct.computeStreamability(striding, reasons);
        adjunct.setExpression(new MergeInstr(new MergeInstr.MergeSource(uris, step(AxisInfo.DESCENDANT, "row"))));
        assertSame(PostureAndSweep.ROAMING_AND_FREE_RANGING, adjunct.computeStreamability(striding, reasons));
        assertEquals(List.of("Streaming is not possible on a merge-source unless it specifies @for-each-stream",
                "The merge-source/@select expression is not striding"), reasons.subList(2, 4));

        // An absorbing call over a striding path grounds its result and consumes the input.
        ps = Streamability.getStreamability(absorbingCall(path(null, "doc", "item")), striding, reasons);
        assertEquals(Posture.GROUNDED, ps.getPosture());
        assertEquals(Sweep.CONSUMING, ps.getSweep());
        AbsorbingFunctionCallAdjunct call = new AbsorbingFunctionCallAdjunct();
        // The same call over a descendant (crawling) argument is refused, and the fifth reason
        // explains why.
        call.setExpression(absorbingCall(step(AxisInfo.DESCENDANT, "item")));
        assertSame(PostureAndSweep.ROAMING_AND_FREE_RANGING, call.computeStreamability(striding, reasons));
        assertTrue(reasons.get(4).contains("must not have crawling posture"));

        // judged without a list of reasons; count absorbs its argument, exists inspects it
        assertSame(Posture.ROAMING, Streamability.getPosture(new MergeInstr(new MergeInstr.MergeSource(null, path(null, "row")))));
        // count and exists both come out grounded and consuming over doc/row.
        for (String f : new String[]{"count", "exists"}) {
            ps = Streamability.getStreamability(SystemFunction.makeCall(f, null, path(null, "doc", "row")), striding, reasons);
            assertEquals(Posture.GROUNDED, ps.getPosture());
            assertEquals(Sweep.CONSUMING, ps.getSweep());
        }
    }

    @Test
    void documentSorterFeedsRestoreDocumentOrder() throws XPathException {
        // In the tree <a><b><c/></b><d/></a>, b is a's first child and c is b's first child. d is
        // the second child, so it is found by a descendant name test instead.
        NodeInfo a = parse("<a><b><c/></b><d/></a>").iterateAxis(AxisInfo.CHILD).next();
        NodeInfo b = a.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo c = b.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo d = a.iterateAxis(AxisInfo.DESCENDANT, new NameTest(Type.ELEMENT, "", "d", null)).next();
        // A descendant sorter is crawling, so its items come through the feed maker of operand 0.
        // Fed c, b, b, d out of order and with a duplicate, it emits b, c, d only on close.
        DocumentSorterAdjunct crawling = new DocumentSorterAdjunct();
        crawling.setExpression(new DocumentSorter(step(AxisInfo.DESCENDANT, "x")));
        Feed feed = crawling.getFeedMaker(0).makeItemFeed(null, new DecomposingFeed(out), ctx);
        for (NodeInfo n : new NodeInfo[]{c, b, b, d}) {
            feed.processItem(n);
        }
        feed.close();
        assertEquals(List.of(b, c, d), out.getList());
        // A child-axis sorter gives its item feed directly. Fed d, b, d, it appends b, d, so `out`
        // now holds b, c, d, b, d.
        DocumentSorterAdjunct strided = new DocumentSorterAdjunct();
        strided.setExpression(new DocumentSorter(step(AxisInfo.CHILD, "x")));
        feed = strided.makeItemFeed(null, new DecomposingFeed(out), ctx);
        for (NodeInfo n : new NodeInfo[]{d, b, d}) {
            feed.processItem(n);
        }
        feed.close();
        assertEquals(List.of(b, c, d, b, d), out.getList());
    }

    @Test
    void absorbingFunctionCallStreams() throws XPathException {
        AbsorbingFunctionCallAdjunct adjunct = new AbsorbingFunctionCallAdjunct();
        adjunct.setExpression(absorbingCall(path(null, "doc", "item")));
        WatchManager wm = new WatchManager(config.makePipelineConfiguration());
        // The watch is registered before streaming; the document below yields n:,1,2,3 because the
        // v under x lies outside doc/item.
        wm.addWatch(adjunct.getWatchMaker(false).makeWatch(wm, new DecomposingFeed(out), ctx), true);
        stream("<doc><item><v n='1'/><v n='2'/></item><x><v n='0'/></x><item><v n='3'/></item></doc>", wm);
        // fed whole nodes, the call reads the path below each of them
        Feed feed = adjunct.getFeedMaker(0).makeItemFeed(wm, new DecomposingFeed(out), ctx);
        feed.open(new Terminator());
        feed.processItem(parse("<item><v n='5'/><v n='6'/></item>").iterateAxis(AxisInfo.CHILD).next());
        feed.processItem(parse("<item><v n='7'/></item>").iterateAxis(AxisInfo.CHILD).next());
        feed.close();
        assertEquals(List.of("n:", "1", "2", "3", "n:", "5", "6", "7"), output());
    }

    /**
     * Streams a document of one's own through each body as a StreamInstr (using the accumulators
     * given), checks that the unstreamed equivalent gives the same, and returns the results.
     */
    List<String> streamed(String xml, Set<Accumulator> accumulators, Expression... bodies) throws Exception {
        // Each call overwrites in.xml in the test's temporary directory.
        Path file = Files.writeString(dir.resolve("in.xml"), xml);
        List<String> streamed = new ArrayList<>();
        for (Expression body : bodies) {
            // Accumulators may be null, as most callers pass. Results are comma-joined per body
            // and returned in body order.
            StreamInstr si = new StreamInstr(new StringLiteral(file.toUri().toString()), body, null);
            si.setUsedAccumulators(accumulators);
            String result = String.join(",", strings(si.iterate(ctx)));
            // unlicensed, streaming is off: the package gets for-each(doc(href)) body in its place
            assertEquals(String.join(",", strings(si.prepareForStreaming(pack).iterate(ctx))), result);
            streamed.add(result);
        }
        return streamed;
    }

    Expression call(SystemFunction f, Expression... args) {
        // Sets the static context on a function object created directly, such as CurrentGroup,
        // InsertBefore or a higher-order function, before making the call.
        f.setRetainedStaticContext(rsc);
        return f.makeFunctionCall(args);
    }

    /**
     * A call of the named function of the XPath function set.
     */
    Expression call(String name, Expression... args) {
        // Looks the function up by name, binding it to rsc.
        return SystemFunction.makeCall(name, rsc, args);
    }

    @Test
    void streamedBodiesRunThroughTheirActionsAndAdjuncts() throws Exception {
        Expression idAndValues = new Block(new Expression[]{data(path(null, "@id")), data(path(null, "v", "@n"))});
        Expression groupBody = new Block(new Expression[]{data(path(null, "@k")),
                data(path(call(new CurrentGroup()), "v", "@n"))});
        Expression breakAtStop = new Block(new Expression[]{data(path(null, "@id")),
                new Choose(new Expression[]{path(null, "@stop")}, new Expression[]{new BreakInstr()})});
        DocumentSorter sorter = new DocumentSorter(path(null, "doc", "item"));
        sorter.setRetainedStaticContext(rsc);
        // Expected results for the input below. For-each over doc/item gives a,1,2,b,3,c,4,
        // missing d, which is nested in c. data(.) gives "p" for a's text and empty strings for b
        // and c. The descendant axis adds d. At b the break on @stop ends iterate before "done"
        // appears. Group-by merges a and c under x, while group-adjacent keeps x,y,x.
        Expression[] bodies = {
                new ForEach(path(null, "doc", "item"), idAndValues),
                new ForEach(path(null, "doc", "item"), data(new ContextItemExpression())),
                new ForEach(step(AxisInfo.DESCENDANT, "item"), idAndValues), // d is nested in c
                new IterateInstr(path(null, "doc", "item"), new StringLiteral("start"), breakAtStop, new StringLiteral("done")),
                new IterateInstr(path(null, "doc", "item", "v"), new StringLiteral("start"), data(path(null, "@n")), new StringLiteral("done")),
                new ForEachGroup(path(null, "doc", "item"), groupBody, ForEachGroup.GROUP_BY, data(path(null, "@k")), null, false),
                new ForEachGroup(path(null, "doc", "item"), groupBody, ForEachGroup.GROUP_ADJACENT, data(path(null, "@k")), null, false),
                absorbingCall(path(null, "doc", "item")),
                data(new SlashExpression(sorter, path(null, "@id")))};
        assertEquals(List.of("a,1,2,b,3,c,4", "p,,", "a,1,2,b,3,c,4,d", "start,a,b", "start,1,2,3,4,done", "x,1,2,4,y,3",
                "x,1,2,y,3,x,4", "n:,1,2,3,4", "a,b,c"), streamed("<doc><item id='a' k='x'><v n='1'/>p<v n='2'/></item>"
                + "<item id='b' k='y' stop='1'><v n='3'/></item><item id='c' k='x'><v n='4'/><item id='d' k='z'/></item></doc>",
                null, bodies));
        // A StreamInstr with no URI whose body is a for-each with a striding select passes the
        // check.
        assertTrue(new StreamInstr(null, bodies[0], null).checkStreamability(new ArrayList<>(), 1, true));
        // Returning doc itself leaves the body ungrounded, so the check throws instead of
        // returning false.
        StreamInstr roaming = new StreamInstr(new StringLiteral("x"), path(null, "doc"), null);
        assertEquals("The streamed instruction is not streamable. The body of the streamed instruction is not grounded, or is free-ranging", assertThrows(XPathException.class,
                () -> roaming.checkStreamability(new ArrayList<>(), 1, true)).getMessage());
    }

    @Test
    void functionStreamersGiveTheUnstreamedResults() throws Exception {
        Expression items = path(null, "doc", "item");
        Expression two = Literal.makeLiteral(Int64Value.makeIntegerValue(2));
        // The doc-level items have string values 3, "19" (text 1 plus the nested item's 9), 3 and
        // 2; the nested item is not counted. So subsequence(…, 2, 2) gives 19,3, remove at 2 gives
        // 3,3,2, index-of "3" gives positions 1,3, and outermost drops the nested 9.
        assertEquals(List.of("4", "true", "true", "false", "19,3", "3,3,2", "3,x,19,3,2", "2,3,19,3", "1,3", "3,19,2", "9",
                "3,19,3,2", "3,19,3,2"), streamed("<doc><item>3</item><item>1<sub><item>9</item></sub></item><item>3</item><item>2</item></doc>",
                null, call("count", items), call("exists", items), call("empty", path(null, "doc", "x")),
                call("not", items), data(call("subsequence", items, two, two)), data(call("remove", items, two)),
                data(call(new InsertBefore(), items, two, new StringLiteral("x"))), data(call("reverse", items)),
                call("index-of", items, new StringLiteral("3")), call("distinct-values", items),
                call("string", path(null, "doc", "item", "sub")), data(call("snapshot", items)),
                data(call("outermost", step(AxisInfo.DESCENDANT, "item")))));
    }

    /**
     * Six orders with customers A, B, A, C, B, B and quantities 1 to 6.
     */
    static final String ORDERS = "<orders><o cust='A'><qty>1</qty></o><o cust='B'><qty>2</qty></o><o cust='A'><qty>3</qty></o>"
            + "<o cust='C'><qty>4</qty></o><o cust='B'><qty>5</qty></o><o cust='B'><qty>6</qty></o></orders>";

    @Test
    void groupBodiesReadTheGroupThroughCurrentGroupOnly() throws Exception {
        Expression orders = path(null, "orders", "o");
        Expression cust = data(path(null, "@cust"));
        // Reads members only through current-group(), so groups A(1,3), B(2,5,6) and C(4) stream
        // as 1,3,2,5,6,4.
        Expression members = new ForEachGroup(orders, data(path(call(new CurrentGroup()), "qty")), ForEachGroup.GROUP_BY, cust, null, false);
        // Reads qty from the context item instead of current-group(), which the check refuses.
        Expression first = new ForEachGroup(orders, data(path(null, "qty")), ForEachGroup.GROUP_BY, cust, null, false);
        List<String> reasons = new ArrayList<String>();
        assertTrue(new StreamInstr(null, members, null).checkStreamability(reasons, 1, false));
        // the body's watch would see every member of the group; refused, the instruction runs unstreamed
        assertFalse(new StreamInstr(null, first, null).checkStreamability(reasons, 1, false));
        assertEquals("The body of ForEachGroup consumes the context item other than through current-group()", reasons.get(0));
        assertEquals(List.of("1,3,2,5,6,4"), streamed(ORDERS, null, members));
        // a row without a key joins no group
        Expression adjacent = new ForEachGroup(orders, new Block(new Expression[]{cust, call("count", call(new CurrentGroup()))}),
                ForEachGroup.GROUP_ADJACENT, cust, null, false);
        // With C's key removed, that order joins no group. Adjacent grouping then sees A, B, A,
        // then B twice, and prints key and size: A,1,B,1,A,1,B,2.
        assertEquals(List.of("1,3,2,5,6", "A,1,B,1,A,1,B,2"), streamed(ORDERS.replace(" cust='C'", ""), null, members, adjacent));
        // a key read from the member's content is not known when the member starts
        Expression byQty = new ForEachGroup(orders, call("count", call(new CurrentGroup())), ForEachGroup.GROUP_BY,
                data(path(null, "qty")), null, false);
        reasons.clear();
        // Grouping by qty needs the member's content, which has not arrived when the member
        // starts, so the check refuses it.
        assertFalse(new StreamInstr(null, byQty, null).checkStreamability(reasons, 1, false));
        assertEquals("The grouping key of ForEachGroup must be motionless", reasons.get(0));
    }

    @Test
    void unlicensedTemplateRulesAreNotAnalysedAsStreamed() throws XPathException {
        // The test passes if checkStrictStreamability returns without throwing.
        XSLTemplate template = new XSLTemplate();
        template.setMatch(new NodeTestPattern(new NameTest(Type.ELEMENT, "", "o", null)));
        // without licence bit 2 the context item is grounded, so a consuming body raises no XTSE3430
        config.checkStrictStreamability(template, path(null, "qty"));
    }

    @Test
    void functionClassesReachTheirStreamers() throws Exception {
        Expression qty = data(path(null, "orders", "o", "qty"));
        Expression root = call("root", path(null, "orders"));
        // Quantities 1 to 6 give min 1 and max 6. filter with exists keeps all six, and fold-left
        // with concat from "" builds 123456.
        Expression[] calls = {call("min", qty), call("max", qty), root,
                call(XPath31HOFunctionSet.getInstance().makeFunction("filter", 2), qty,
                        Literal.makeLiteral(XPath31FunctionSet.getInstance().makeFunction("exists", 1))),
                call(XPath31HOFunctionSet.getInstance().makeFunction("fold-left", 3), qty, new StringLiteral(""),
                        Literal.makeLiteral(XPath31FunctionSet.getInstance().makeFunction("concat", 2)))};
        Class<?>[] streamers = {MinimaxStreamer.class, MinimaxStreamer.class, RootStreamer.class, FilterFnStreamer.class, FoldStreamer.class};
        for (int i = 0; i < calls.length; i++) {
            assertEquals(streamers[i], Streamability.getAdjunct(calls[i]).getClass());
        }
        // root returns a single node, which the expected output reads as count 1.
        calls[2] = call("count", root);
        assertEquals(List.of("1", "6", "1", "1,2,3,4,5,6", "123456"), streamed(ORDERS, null, calls));
        // filter() over nodes tests each once complete, so a predicate may read the node's content
        Function five = new CallableFunction(1, (c, a) -> BooleanValue.get(a[0].head().getStringValue().equals("5")), null);
        Expression byContent = data(call(XPath31HOFunctionSet.getInstance().makeFunction("filter", 2), path(null, "orders", "o"),
                Literal.makeLiteral(five)));
        Expression byExists = data(call(XPath31HOFunctionSet.getInstance().makeFunction("filter", 2), path(null, "orders", "o"),
                Literal.makeLiteral(XPath31FunctionSet.getInstance().makeFunction("exists", 1))));
        List<String> reasons = new ArrayList<String>();
        assertTrue(new StreamInstr(null, byContent, null).checkStreamability(reasons, 1, false));
        assertEquals(List.of("5", "1,2,3,4,5,6"), streamed(ORDERS, null, byContent, byExists));
        // last() inside a streamed for-each is refused, and its reason is the first in this fresh
        // list.
        assertFalse(new StreamInstr(null, new ForEach(path(null, "orders", "o"), call("last")), null).checkStreamability(reasons, 1, false));
        assertEquals("last() needs the size of the streamed context, which is known only at its end", reasons.get(0));
        // Reads the in.xml that the earlier streamed call wrote in this test. Unstreamed, each of
        // the six orders sees last() as 6.
        StreamInstr refused = new StreamInstr(new StringLiteral(dir.resolve("in.xml").toUri().toString()),
                new ForEach(path(null, "orders", "o"), call("last")), null);
        assertEquals(List.of("6", "6", "6", "6", "6", "6"), strings(refused.prepareForStreaming(pack).iterate(ctx)));
    }

    @Test
    void accumulatorsStreamedAndOnATree() throws Exception {
        Pattern item = new NodeTestPattern(new NameTest(Type.ELEMENT, "", "item", null));
        // Starts at 0, adds 1 before each item's descent and 10 after it. In the document, item 1
        // reads 1 then 11. Item 2 reads 12, its nested item 3 reads 13 then 23, and item 2 ends at
        // 33. Item 4 reads 34 then 44.
        Accumulator acc = new Accumulator();
        acc.setAccumulatorName(new StructuredQName("", "", "n"));
        acc.setInitialValueExpression(Literal.makeLiteral(Int64Value.ZERO));
        acc.setPreDescentRules(rules(item, 1));
        acc.setPostDescentRules(rules(item, 10));
        pack.getAccumulatorRegistry().addAccumulator(acc);
        Expression both = new Block(new Expression[]{
                call(XSLT30FunctionSet.getInstance().makeFunction("accumulator-before", 1), new StringLiteral("n")),
                call(XSLT30FunctionSet.getInstance().makeFunction("accumulator-after", 1), new StringLiteral("n"))});
        assertEquals(List.of("1,11,12,33,13,23,34,44"), streamed("<doc><item/><item><x><item/></x></item><item/></doc>",
                Set.of(acc), new ForEach(step(AxisInfo.DESCENDANT, "item"), both)));
    }

    /** Rules adding the increment to $value on the nodes that match. */
    static SimpleMode rules(Pattern match, long increment) throws XPathException {
        // $value is supplied parameter 0, combined with the literal increment through the chosen
        // integer calculator.
        ArithmeticExpression plus = new ArithmeticExpression(new SuppliedParameterReference(0), 15,
                Literal.makeLiteral(Int64Value.makeIntegerValue(increment)));
        plus.setCalculator(Calculator.INTEGER_INTEGER[0]);
        SimpleMode rules = new SimpleMode(null);
        rules.addRule(match, new Rule(match, new AccumulatorRule(plus, null), 0, 0, 0, 0));
        // Rankings are computed after the rule is added.
        rules.computeRankings(1);
        return rules;
    }

    @Test
    void numberRewriteGivesTheLevelAnyNumbers() throws XPathException {
        NumberInstruction ni = new NumberInstruction(new ContextItemExpression(), 2,
                new NodeTestPattern(new NameTest(Type.ELEMENT, "", "a", null)), new NodeTestPattern(new NameTest(Type.ELEMENT, "", "b", null)));
        ni.setRetainedStaticContext(rsc);
        // The optimizer rewrite of a number instruction counting a elements and restarting from b,
        // in an element context.
        Expression numbered = new OptimizerEE(config).optimizeNumberInstruction(ni, config.makeContextItemStaticInfo(NodeKindTest.ELEMENT, false));
        List<String> numbers = new ArrayList<>();
        AxisIterator it = parse("<r><a/><b><a/><a/></b><a/></r>").iterateAxis(AxisInfo.DESCENDANT);
        for (NodeInfo node = it.next(); node != null; node = it.next()) {
            // Each node gets its own context whose current iterator holds just that node at
            // position 1.
            XPathContextMajor c = ctx.newContext();
            c.setCurrentIterator(new ManualIterator(node, 1));
            numbers.add(String.join(",", strings(numbered.iterate(c))));
        }
        // xsl:number level="any" count="a" from="b": counting restarts after each b
        assertEquals(List.of("", "1", "", "1", "2", "3"), numbers);
    }

    @Test
    void mergeSourcesStreamTheirRows(@TempDir Path dir) throws Exception {
        List<Item> uris = new ArrayList<>();
        for (String name : new String[]{"one", "two"}) {
            Path file = dir.resolve(name + ".xml");
            // Each file has rows keyed 1 and 3 with a skip element between them that the select
            // ignores.
            Files.writeString(file, "<doc><row k='1' id='" + name + "1'/><skip/><row k='3' id='" + name + "3'/></doc>");
            uris.add(new StringValue(file.toUri().toString()));
        }
        Expression select = path(null, "doc", "row");
        select.setRetainedStaticContext(rsc);
        MergeInstr.MergeSource ms = new MergeInstr.MergeSource(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(uris)),
                select, data(step(AxisInfo.ATTRIBUTE, "k")));
        // unlicensed, streaming is off on this edition's configuration; the engine's own one sets it
        Configuration engine = new Configuration();
        // Switches the check on, and it then swaps the row select for a snapshot call, as the
        // assertion verifies.
        engine.setConfigurationProperty("http://saxon.sf.net/feature/streamability", "standard");
        MergeInstrAdjunct.checkStreamability(ms, engine);
        assertTrue(ms.getRowSelect().isCallOn(net.sf.saxon.functions.SnapshotFn.class));
        List<String> rows = new ArrayList<>();
        // There is one iterator per URI, read one after another here, so rows come out file by
        // file: one1=1, one3=3, two1=1, two3=3.
        for (ContextMappingIterator<ObjectValue<ItemWithMergeKeys>> it
                : MergeInstrAdjunct.makeSourceIterators(ms, new StylesheetPackage(config), ctx)) {
            for (ObjectValue<ItemWithMergeKeys> row = it.next(); row != null; row = it.next()) {
                ItemWithMergeKeys r = row.getObject();
                rows.add(((NodeInfo) r.baseItem).getAttributeValue("", "id") + "=" + r.sortKeyValues.get(0).getStringValue());
            }
        }
        assertEquals(List.of("one1=1", "one3=3", "two1=1", "two3=3"), rows);
        // A descendant select over the same sources is not striding and makes the check throw.
        MergeInstr.MergeSource crawling = new MergeInstr.MergeSource(ms.getForEachSource(), step(AxisInfo.DESCENDANT, "row"));
        assertTrue(assertThrows(XPathException.class, () -> MergeInstrAdjunct.checkStreamability(crawling, engine))
                .getMessage().contains("The select expression for the merge source is not striding"));
    }

    @Test
    void enterpriseStreamingEntryPoints() throws XPathException {
        SimpleMode mode = new SimpleMode(new StructuredQName("", "", "m"));
        // Both entry points refuse here: the transformer with LicenseException and the stream
        // instruction with UnsupportedOperationException.
        assertThrows(LicenseException.class, () -> config.makeStreamingTransformer(ctx, mode));
        assertThrows(UnsupportedOperationException.class,
                () -> config.makeStreamInstruction(new StringLiteral("x"), path(null, "doc"), null, null, null, null));

        // the receiver chain makeStreamingTransformer builds, behind the licence check
        TemplateRule rule = new TemplateRule();
        Pattern item = new NodeTestPattern(new NameTest(Type.ELEMENT, "", "item", null));
        rule.setMatchPattern(item);
        rule.setBody(data(step(AxisInfo.ATTRIBUTE, "id")));
        mode.addRule(item, new Rule(item, rule, 0, 0, 0, 1));
        mode.computeRankings(1);
        WatchManager wm = new WatchManager(ctx.getController().makePipelineConfiguration());
        wm.setXPathContext(ctx);
        ctx.setReceiver(out);
        // The action is triggered by the document node and applies mode m, writing through the
        // context's receiver into `out`.
        ApplyTemplatesAction docWatch = new ApplyTemplatesAction(null, new DecomposingFeed(ctx.getReceiver()), ctx);
        docWatch.setMode(mode.getDeclaringComponent());
        docWatch.setWatchManager(wm);
        wm.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.DOCUMENT), docWatch, ctx), true);
        // item b inside x still reaches its rule, and the text t reaches the output, giving a, b,
        // t.
        stream("<doc><item id='a'/><x><item id='b'/></x>t</doc>", wm);
        assertEquals(List.of("a", "b", "t"), output());

        // checkStrictStreamability: unlicensed, the context is not streamed; the streamed analysis refuses
        XSLTemplate template = new XSLTemplate();
        template.setMatch(item);
        // Returns without error, while the context info below, set to striding, lets the streamed
        // analysis find path x striding.
        config.checkStrictStreamability(template, path(null, "x"));
        List<String> reasons = new ArrayList<>();
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(item.getItemType(), false);
        info.setContextPostureStriding();
        assertEquals(Posture.STRIDING, Streamability.getStreamability(path(null, "x"), info, reasons).getPosture());
    }
}
