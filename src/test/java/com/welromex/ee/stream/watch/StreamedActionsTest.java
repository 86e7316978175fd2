package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;

class StreamedActionsTest {

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    final XPathContextMajor ctx = new Controller(config).newXPathContext();
    final SequenceOutputter out = new SequenceOutputter(config.makePipelineConfiguration());
    final Terminator terminator = new Terminator();

    static final Expression POSITION = new Expression() {
        public SequenceIterator iterate(XPathContext c) {
            return new Int64Value(c.getCurrentIterator().position()).iterate();
        }
    };

    static Expression step(byte axis, String name) {
        return new AxisExpression(axis, new NameTest(axis == AxisInfo.ATTRIBUTE ? Type.ATTRIBUTE : Type.ELEMENT, "", name, null));
    }

    static Expression data(Expression e) {
        return SystemFunction.makeCall("data", null, e);
    }

    static FleetingParentNode element(String... attributes) {
        FleetingParentNode e = new FleetingParentNode();
        e.setNodeKind(Type.ELEMENT);
        e.setNodeName(new FingerprintedQName("", "", "item"));
        for (int i = 0; i < attributes.length; i += 2) {
            e.addAttribute(new FingerprintedQName("", "", attributes[i]), attributes[i + 1]);
        }
        return e;
    }

    static FleetingNode text(String value) {
        FleetingNode t = new FleetingNode();
        t.setNodeKind(Type.TEXT);
        t.setStringValue(value);
        return t;
    }

    NodeInfo grounded(String xml) throws XPathException {
        LinkedTreeBuilder b = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), b, null);
        return b.getTreeInfo().getRootNode().iterateAxis(AxisInfo.CHILD).next();
    }

    List<String> output() throws XPathException {
        List<String> list = new ArrayList<>();
        SequenceIterator it = SequenceExtent.makeSequenceExtent(out.getList()).iterate();
        for (Item i = it.next(); i != null; i = it.next()) {
            list.add(i.getStringValue());
        }
        return list;
    }

    /** Feeds items and nodes as the watch manager would: a parent node by its start and end. */
    static void feed(ForEachAction action, Item... items) throws XPathException {
        for (Item item : items) {
            if (item instanceof FleetingParentNode) {
                assertNull(action.startSelectedParentNode((FleetingParentNode) item, ExplicitLocation.UNKNOWN_LOCATION));
                action.endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
            } else {
                action.processItem(item);
            }
        }
    }

    @Test
    void forEachRunsItsActionPerItemWithPosition() throws XPathException {
        Expression action = new Block(new Expression[]{POSITION, data(step(AxisInfo.ATTRIBUTE, "id"))});
        ForEachAction fe = new ForEachAction(null, new ForEach(step(AxisInfo.CHILD, "item"), action), new DecomposingFeed(out), ctx);
        fe.open(terminator);
        feed(fe, element("id", "a"), text("t"), grounded("<item id='g'/>"), element("id", "b"));
        fe.close();
        assertEquals(List.of("1", "a", "2", "3", "g", "4", "b"), output());
    }

    @Test
    void consumingForEachGetsAWatchPerSelectedNode() throws XPathException {
        Expression action = data(new SlashExpression(step(AxisInfo.CHILD, "v"), step(AxisInfo.ATTRIBUTE, "n")));
        Expression select = new SlashExpression(step(AxisInfo.CHILD, "doc"), step(AxisInfo.CHILD, "item"));
        WatchManager wm = new WatchManager(config.makePipelineConfiguration());
        ForEachAction fe = new ForEachAction(wm, new ForEach(select, action), new DecomposingFeed(out), ctx);
        fe.setInversion(Inversion.invertExpression(action, false));
        wm.addWatch(Inversion.invertExpression(select, false).getWatch(wm, fe, ctx), true);
        StartTagBuffer stb = new StartTagBuffer(wm);
        Sender.send(new StreamSource(new StringReader("<doc><item><v n='1'/><v n='2'/></item><item><v n='3'/></item></doc>")),
                new ContentDetector(stb), null);
        assertEquals(List.of("1", "2", "3"), output());
    }

    @Test
    void iterateStopsAtBreak() throws XPathException {
        Expression action = new Block(new Expression[]{data(step(AxisInfo.ATTRIBUTE, "id")),
                new Choose(new Expression[]{step(AxisInfo.ATTRIBUTE, "stop")}, new Expression[]{new BreakInstr()})});
        IterateInstr instr = new IterateInstr(step(AxisInfo.CHILD, "item"), new StringLiteral("start"), action, new StringLiteral("done"));
        ctx.setReceiver(out);
        IterateAction it = new IterateAction(null, instr, new DecomposingFeed(out), ctx);
        it.open(terminator);
        feed(it, element("id", "a"), text("t"), element("id", "b"));
        it.close();
        assertEquals(List.of("start", "a", "b", "done"), output());

        out.getList().clear();
        it = new IterateAction(null, instr, new DecomposingFeed(out), ctx.newContext());
        it.open(terminator);
        feed(it, element("id", "a"), grounded("<item id='g' stop='yes'/>"), element("id", "b"));
        it.close();
        assertEquals(List.of("start", "a", "g"), output());
        assertTrue(terminator.isTerminated());
    }

    @Test
    void groupsComeOutInFirstAppearanceOrderOfTheirKeys() throws XPathException {
        // keys a (items 1 and 4), b (2 and 3), c (2) and d (4): the attributes of each group's first item, and its position
        Expression keys = data(new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindTest.ATTRIBUTE));
        ForEachGroup feg = new ForEachGroup(step(AxisInfo.CHILD, "item"), new Block(new Expression[]{keys, POSITION}), ForEachGroup.GROUP_BY,
                keys, null, false);
        ForEachGroupParallelAction action = new ForEachGroupParallelAction(new WatchManager(null), feg, new DecomposingFeed(out), ctx);
        action.open(terminator);
        feed(action, element("k", "a"), grounded("<item k='b' j='b' i='c'/>"), element("k", "b"), element("k", "a", "j", "d"));
        action.close();
        assertEquals(List.of("a", "1", "b", "b", "c", "2", "b", "b", "c", "3", "a", "d", "4"), output());
    }
}
