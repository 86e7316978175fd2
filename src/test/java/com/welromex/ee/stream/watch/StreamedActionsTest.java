/*
 * Checks that a streamed for-each action runs its body once for each item fed to it, and that
 * position() counts across every kind of item. Those kinds are streamed parent nodes, loose text
 * nodes and nodes of a fully built tree. Expressions are put together by hand from engine classes
 * rather than compiled from XPath. All results go to one SequenceOutputter field, which output()
 * turns into strings after the action is closed.
 */
package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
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

    /**
     * Reads the 1-based position from the context's current iterator, so inside the loop body it
     * yields the index of the item being processed.
     */
    static final Expression POSITION = new Expression() {
        public SequenceIterator iterate(XPathContext c) {
            return new Int64Value(c.getCurrentIterator().position()).iterate();
        }
    };

    static Expression step(byte axis, String name) {
        // The node kind follows the axis: on the attribute axis an element-kind test could never
        // match, so attribute steps get an attribute-kind test. No name pool is supplied.
        return new AxisExpression(axis, new NameTest(axis == AxisInfo.ATTRIBUTE ? Type.ATTRIBUTE : Type.ELEMENT, "", name, null));
    }

    /**
     * Wraps the expression in a call to data(), so an attribute step yields its typed value rather
     * than the node.
     */
    static Expression data(Expression e) {
        return SystemFunction.makeCall("data", null, e);
    }

    /**
     * Every element built here is named item. The arguments are name/value pairs, so an odd count
     * would overrun the array at attributes[i + 1].
     */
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

    /**
     * Parses into a linked tree and returns the first child of the document node, which is the
     * document element.
     */
    NodeInfo grounded(String xml) throws XPathException {
        LinkedTreeBuilder b = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), b, null);
        return b.getTreeInfo().getRootNode().iterateAxis(AxisInfo.CHILD).next();
    }

    /**
     * Flattens everything the outputter has collected into string values, in output order.
     */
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
                // The start call must return null for these nodes, and each start is closed
                // straight away, so the action sees the element without any children.
                assertNull(action.startSelectedParentNode((FleetingParentNode) item, ExplicitLocation.UNKNOWN_LOCATION));
                action.endSelectedParentNode(ExplicitLocation.UNKNOWN_LOCATION);
            } else {
                action.processItem(item);
            }
        }
    }

    @Test
    void forEachRunsItsActionPerItemWithPosition() throws XPathException {
        // Body for each item: its position, then the data of its id attribute, giving one or two
        // output strings per item.
        Expression action = new Block(new Expression[]{POSITION, data(step(AxisInfo.ATTRIBUTE, "id"))});
        ForEachAction fe = new ForEachAction(null, new ForEach(step(AxisInfo.CHILD, "item"), action), new DecomposingFeed(out), ctx);
        fe.open(terminator);
        // Trace: streamed a gets position 1 and gives "a". Text t gets 2 and has no id. The built
        // g gets 3 and gives "g". Streamed b gets 4 and gives "b". The text node still takes a
        // position.
        feed(fe, element("id", "a"), text("t"), grounded("<item id='g'/>"), element("id", "b"));
        // Closing after all items are fed is what completes the output read below.
        fe.close();
        assertEquals(List.of("1", "a", "2", "3", "g", "4", "b"), output());
    }
}
