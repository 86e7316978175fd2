/*
 * Checks how the enterprise mode derives preconditions from template-rule patterns and shares
 * equal ones between rules. It also checks that rule search through those preconditions picks the
 * same rule as a plain SimpleMode. Patterns are put together directly from engine classes, in the
 * shapes the compiler would hand over. The title and a/b/last patterns record every item they are
 * asked to match in the shared tried list. That record shows which nodes got past the
 * preconditions to full pattern matching. Rankings are computed after all rules are added and
 * before any lookup or precondition check.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.trans.ModePE;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;

/** Template-rule preconditions of the enterprise mode; patterns are built as the engine's compiler hands them over. */
class ModeEETest {

    static final StructuredQName NAME = new StructuredQName("", "", "m");

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * One major context serves all getRule calls and precondition checks in a test.
     */
    final XPathContext context = new XPathContextMajor(new Controller(config));
    /**
     * Filled in call order by the overriding matches methods; several patterns in one test append
     * to the same list.
     */
    final List<Item> tried = new ArrayList<>();

    NodeTestPattern element(String name) {
        return new NodeTestPattern(new NameTest(Type.ELEMENT, "", name, config.getNamePool()));
    }

    Expression attribute(String name) {
        return new AxisExpression(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", name, config.getNamePool()));
    }

    /** title[. = 'value'] */
    Pattern title(String value) {
        GeneralComparison eq = new GeneralComparison(new Atomizer(new ContextItemExpression()), Token.EQUALS, new StringLiteral(value));
        // The comparer is supplied directly, with codepoint collation, so 'x' and 'X' differ.
        eq.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), null));
        // The override records the item before delegating, so the match result is unchanged.
        return new BasePatternWithPredicate(element("title"), eq) {
            public boolean matches(Item item, XPathContext c) throws XPathException {
                tried.add(item);
                return super.matches(item, c);
            }
        };
    }

    /** item[@n op value] */
    Pattern item(int op, long value) {
        // op is a token such as Token.FEQ or Token.FGT, applied to the atomized n attribute.
        return new BasePatternWithPredicate(element("item"), new CompareToIntegerConstant(new Atomizer(attribute("n")), op, value));
    }

    /** a/b/last[@k] */
    Pattern abk(String last) {
        // The inner pattern is last[@k]. Its parent must match b, and that b's parent must match
        // a, giving a/b/last[@k].
        return new AncestorQualifiedPattern(new BasePatternWithPredicate(element(last), attribute("k")),
                new AncestorQualifiedPattern(element("b"), element("a"), AxisInfo.PARENT), AxisInfo.PARENT) {
            public boolean matches(Item item, XPathContext c) throws XPathException {
                tried.add(item);
                return super.matches(item, c);
            }
        };
    }

    /** p[contains-token(@class, token)], with the function as the engine would call it. */
    Pattern classToken(String token) {
        // Trims the wanted token, splits the trimmed first argument on runs of whitespace and
        // tests for an exact token. Example: ' big note' becomes [big, note], which contains note.
        // 'notes' becomes [notes], which does not. A missing attribute gives a null head and so
        // false.
        SystemFunction containsToken = new SystemFunction() {
            public Sequence call(XPathContext c, Sequence[] args) throws XPathException {
                String wanted = args[1].head().getStringValue().trim();
                Item value = args[0].head();
                return BooleanValue.get(value != null && List.of(value.getStringValue().trim().split("\\s+")).contains(wanted));
            }
        };
        // Gives the function the fn:contains-token name that the built-in call carries.
        containsToken.setFunctionName(new StructuredQName("fn", NamespaceConstant.FN, "contains-token"));
        return new BasePatternWithPredicate(element("p"), containsToken.makeFunctionCall(new Atomizer(attribute("class")), new StringLiteral(token)));
    }

    RuleEE add(SimpleMode mode, Pattern pattern, double priority) {
        // Priority is the fifth constructor argument; the action is null and the remaining values
        // are zero.
        RuleEE rule = new RuleEE(pattern, null, 0, 0, priority, 0);
        // The same rule object is returned, so tests can read its preconditions after rankings are
        // computed.
        mode.addRule(pattern, rule);
        return rule;
    }

    /**
     * Returns element descendants of the document node in document order, so index 0 is the
     * document element itself.
     */
    List<NodeInfo> nodes(String xml) throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), builder, null);
        List<NodeInfo> nodes = new ArrayList<>();
        var iter = builder.getTreeInfo().getRootNode().iterateAxis(AxisInfo.DESCENDANT);
        for (NodeInfo n = iter.next(); n != null; n = iter.next()) {
            if (n.getNodeKind() == Type.ELEMENT) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    @Test
    void rulesGetSharedPreconditions() throws XPathException {
        // The configuration's own factory yields a ModePE, so an enterprise mode has to be
        // constructed directly.
        assertEquals(ModePE.class, config.makeMode(NAME, config.makeCompilerInfo()).getClass());
        ModeEE mode = new ModeEE(NAME, config.makeCompilerInfo());
        RuleEE x = add(mode, title("x"), 2);
        RuleEE y = add(mode, title("y"), 2);
        RuleEE x2 = add(mode, title("x"), 1);
        RuleEE n3 = add(mode, item(Token.FEQ, 3), 1);
        RuleEE c = add(mode, abk("c"), 1);
        RuleEE d = add(mode, abk("d"), 1);
        RuleEE gt = add(mode, item(Token.FGT, 3), 1);
        mode.computeRankings(1);

        assertInstanceOf(Precondition.StringHashPrecondition.class, x.getPreconditions().get(0));
        // x and x2 have different priorities but the same predicate, and they get the very same
        // precondition object.
        assertSame(x.getPreconditions().get(0), x2.getPreconditions().get(0));
        assertNotEquals(x.getPreconditions(), y.getPreconditions());
        assertInstanceOf(Precondition.NumericComparisonPrecondition.class, n3.getPreconditions().get(0));
        assertInstanceOf(Precondition.BooleanPrecondition.class, c.getPreconditions().get(0));
        // c and d differ only in their last step name, yet share one boolean precondition.
        assertSame(c.getPreconditions().get(0), d.getPreconditions().get(0));
        // Only an equality gives an integer precondition.
        assertEquals(List.of(), gt.getPreconditions());

        // Three characteristics in slots 0-2; the two title rules read the same one.
        XPathContextMinor onTitle = context.newMinorContext();
        // The focus is set on the title element whose value is y. The next() call that follows
        // positions the iterator on it, which makes it the current item.
        onTitle.setCurrentIterator(new FocusTrackingIterator(nodes("<title>y</title>").get(0).iterate()));
        onTitle.getCurrentIterator().next();
        // The shared cache passed to every precondition check for this item.
        Object[] values = new Object[3];
        assertFalse(x.getPreconditions().get(0).isSatisfied(onTitle, values));
        assertTrue(y.getPreconditions().get(0).isSatisfied(onTitle, values));
        // After two checks only one slot is filled, so the title string value was computed once
        // and reused.
        assertEquals(1, Arrays.stream(values).filter(v -> v != null).count());
    }

    @Test
    void rulesAddedTheEnginesWayGetPreconditions() throws XPathException {
        // No compiler info is given here, unlike the first test.
        ModeEE mode = new ModeEE(NAME, null);
        // The engine's six-argument addRule form is used, leaving the mode to build the rule
        // itself.
        mode.addRule(title("x"), null, 0, 0, 1, 0);
        mode.computeRankings(1);
        List<NodeInfo> titles = nodes("<doc><title>y</title><title>x</title></doc>");
        // titles holds doc at 0, title y at 1 and title x at 2, so only x finds the rule.
        assertNull(mode.getRule(titles.get(1), context));
        assertInstanceOf(RuleEE.class, mode.getRule(titles.get(2), context));
        // the pattern is tried only where the precondition holds
        assertEquals(List.of(titles.get(2)), tried);
    }

    @Test
    void searchFindsTheSameRuleAsWithoutPreconditions() throws XPathException {
        ModeEE mode = new ModeEE(NAME, null);
        SimpleMode plain = new SimpleMode(NAME);
        List<RuleEE> rules = new ArrayList<>();
        // Priorities run from 6 down to 1 in array order, so title[. = 'x'] outranks plain title
        // and item[@n = 3] outranks item[@n > 5].
        Pattern[] patterns = {title("x"), element("title"), item(Token.FEQ, 3), item(Token.FGT, 5), abk("c"), classToken("note")};
        for (int i = 0; i < patterns.length; i++) {
            rules.add(add(mode, patterns[i], patterns.length - i));
            // The same rule objects go into the plain mode, so the assertSame below compares
            // identical instances.
            plain.addRule(patterns[i], rules.get(i));
        }
        mode.computeRankings(1);
        plain.computeRankings(1);
        List<NodeInfo> nodes = nodes("<doc><title>x</title><title>y</title><item n='3'/><item n='7'/><item n='4'/>"
                + "<a><b><c k='1'/><c/></b></a><b><c k='1'/></b><p class=' big note'/><p class='notes'/></doc>");
        // Node order: doc, title x, title y, items n=3, n=7 and n=4, a, b, c[@k], c, b, c[@k], p '
        // big note', p notes. Item n=4 fails both item rules. The c at 11 has no a grandparent.
        int[] expected = {-1, 0, 1, 2, 3, -1, -1, -1, 4, -1, -1, -1, 5, -1};
        for (int i = 0; i < nodes.size(); i++) {
            assertSame(plain.getRule(nodes.get(i), context), mode.getRule(nodes.get(i), context), "node " + i);
            assertEquals(expected[i], rules.indexOf(mode.getRule(nodes.get(i), context)), "node " + i);
        }
        // title[. = 'x'] and a/b/c[@k] are tried only on the nodes that pass their preconditions.
        tried.clear();
        for (NodeInfo n : nodes) {
            mode.getRule(n, context);
        }
        // Node 9 is a c without k under a/b, and it still reaches full matching. Node 11 has k,
        // but its b has no a parent, so it is never tried. The title y at node 2 is filtered out
        // as well.
        assertEquals(List.of(nodes.get(1), nodes.get(8), nodes.get(9)), tried);
    }
}
