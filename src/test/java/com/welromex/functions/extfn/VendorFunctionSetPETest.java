/*
 * Tests the vendor extension functions highest, lowest, index, leading, parse-html and timestamp
 * by looking each one up in the vendor function set and calling it directly. Every call gets a
 * fresh IndependentContext as static context and shares one dynamic context. Helpers build integer
 * and string sequences and flatten results to string values; lookUp and strings are also used by
 * SendMailTest. Key and predicate functions are plain Java lambdas implementing Function. The
 * tests check returned values, exact error messages and, for leading, how lazily items are
 * evaluated.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class VendorFunctionSetPETest {

    static final String VENDOR = "http://saxon.sf.net/";

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final XPathContext context = new XPathContextMajor(new Controller(config));

    /** Look the function up by name and arity, as a licensed configuration's library list would. */
    static Function lookUp(String uri, String local, int arity, StaticContext env) throws XPathException {
        // The arity chooses between the one-argument form and the form that takes a key or
        // predicate function; the unknown-collation test shows that the static context's default
        // collation is used.
        return VendorFunctionSetPE.getInstance().getFunctionItem(
                new SymbolicName.F(new StructuredQName("saxon", uri, local), arity), env);
    }

    Sequence call(String local, Sequence... args) throws XPathException {
        // A fresh IndependentContext per call keeps changes to static settings from leaking
        // between calls.
        return lookUp(VENDOR, local, args.length, new IndependentContext(config)).call(context, args);
    }

    static Sequence ints(long... values) {
        List<Item> items = new ArrayList<>();
        for (long v : values) {
            items.add(new Int64Value(v));
        }
        return new SequenceExtent(items);
    }

    static Sequence strings(String... values) {
        List<Item> items = new ArrayList<>();
        for (String v : values) {
            items.add(new StringValue(v));
        }
        return new SequenceExtent(items);
    }

    static List<String> values(Sequence result) throws XPathException {
        List<String> out = new ArrayList<>();
        SequenceIterator iter = result.iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.add(item.getStringValue());
        }
        return out;
    }

    /**
     * Only the first item of the argument is read, and its string length becomes the key.
     */
    static final Function LENGTH = (c, args) -> new Int64Value(args[0].head().getStringValue().length());

    @Test
    void highestAndLowest() throws XPathException {
        // Ties are kept: both 5s share the top key and are both returned, while 2 is the unique
        // lowest.
        assertEquals(List.of("5", "5"), values(call("highest", ints(3, 5, 5, 2))));
        assertEquals(List.of("2"), values(call("lowest", ints(3, 5, 5, 2))));
        Sequence words = strings("fig", "apple", "kiwi", "mango", "pear");
        // apple and mango tie at length 5 and come back in input order; fig, at 3, is the only
        // shortest.
        assertEquals(List.of("apple", "mango"), values(call("highest", words, LENGTH)));
        assertEquals(List.of("fig"), values(call("lowest", words, LENGTH)));
        // Without a key the strings themselves are compared, and pear sorts last among the five.
        assertEquals(List.of("pear"), values(call("highest", words)));
        assertEquals(List.of(), values(call("lowest", ints())));
    }

    @Test
    void highestRejectsBadKeysAndUnknownCollation() throws XPathException {
        // A key function returning an empty sequence is rejected as not atomic, with the message
        // naming the calling function.
        Function empty = (c, args) -> ints();
        XPathException e = assertThrows(XPathException.class, () -> call("highest", ints(1, 2), empty));
        assertEquals("Result of function supplied as second argument to saxon:highest must be an atomic value", e.getMessage());
        assertTrue(e.getMessage().contains("saxon:highest"));
        // An ObjectValue wrapping a Java object is also rejected as not atomic.
        Function notAtomic = (c, args) -> new ObjectValue(1);
        assertEquals("Result of function supplied as second argument to saxon:lowest must be an atomic value", assertThrows(XPathException.class,
                () -> call("lowest", strings("a"), notAtomic)).getMessage());
        // With no key function, mixing an integer and a string fails when the two are compared.
        assertEquals("Cannot compare xs:string with xs:integer", assertThrows(XPathException.class,
                () -> call("highest", new SequenceExtent(List.of(new Int64Value(1), new StringValue("a"))))).getMessage());
        // Overriding only the default collation name shows that the collation is resolved from the
        // static context given to lookUp.
        StaticContext other = new IndependentContext(config) {
            public String getDefaultCollationName() {
                return "http://example.com/no-such-collation";
            }
        };
        assertEquals("Unknown collation http://example.com/no-such-collation", assertThrows(XPathException.class,
                () -> lookUp(VENDOR, "highest", 1, other).call(context, new Sequence[]{ints(1)})).getMessage());
    }

    @Test
    void indexByFirstLetter() throws XPathException {
        Function firstLetter = (c, args) -> {
            String s = args[0].head().getStringValue();
            // The empty string yields no key and so appears in no entry, which leaves exactly
            // three keys.
            return s.isEmpty() ? ints() : new StringValue(s.substring(0, 1));
        };
        MapItem map = (MapItem) call("index", strings("apple", "banana", "avocado", "", "cherry", "apricot"), firstLetter);
        assertEquals(3, map.size());
        // Within one key, items keep their input order.
        assertEquals(List.of("apple", "avocado", "apricot"), values(map.get(new StringValue("a"))));
        assertEquals(List.of("banana"), values(map.get(new StringValue("b"))));
        assertEquals(List.of("cherry"), values(map.get(new StringValue("c"))));
        // A key function returning two keys files each item under both, so "all" collects x and y.
        Function twoKeys = (c, args) -> strings(args[0].head().getStringValue(), "all");
        MapItem both = (MapItem) call("index", strings("x", "y"), twoKeys);
        assertEquals(List.of("x", "y"), values(both.get(new StringValue("all"))));
        assertEquals(List.of("x"), values(both.get(new StringValue("x"))));
    }

    @Test
    void indexRejectsNonFunctions() {
        assertEquals("Second argument of saxon:index must be a function item",
                assertThrows(XPathException.class, () -> call("index", strings("a"), new StringValue("f"))).getMessage());
        assertTrue(assertThrows(XPathException.class,
                () -> call("index", strings("a"), new ObjectValue(new Evaluate.PreparedExpression())))
                .getMessage().contains("has changed to expect a function"));
    }

    @Test
    void leadingStopsAtFirstFailure() throws XPathException {
        // Without a predicate each item's effective boolean value decides: 0 is false, so 3 is
        // dropped even though it would pass.
        assertEquals(List.of("1", "2"), values(call("leading", ints(1, 2, 0, 3))));
        // A one-element array lets the lambda update the counter, since captured locals must be
        // effectively final.
        int[] calls = {0};
        Function shortWord = (c, args) -> {
            calls[0]++;
            return args[0].head().getStringValue().length() < 5 ? BooleanValue.TRUE : BooleanValue.FALSE;
        };
        Sequence result = call("leading", strings("fig", "kiwi", "banana", "pear"), shortWord);
        SequenceIterator iter = result.iterate();
        assertEquals("fig", iter.next().getStringValue());
        // Only one predicate call has happened after the first next(), so leading evaluates
        // lazily.
        assertEquals(1, calls[0]);
        assertEquals("kiwi", iter.next().getStringValue());
        assertNull(iter.next());
        assertNull(iter.next());
        // The third call, on banana, returns false and ends the sequence; further next() calls
        // return null without calling the predicate again.
        assertEquals(3, calls[0]);
        // The empty string has a false boolean value, so nothing is taken even though "a" follows.
        assertEquals(List.of(), values(call("leading", strings("", "a"))));
        Function twoItems = (c, args) -> ints(1, 2);
        // A two-integer sequence has no effective boolean value; the error appears only while
        // iterating, which is why values() runs inside the lambda.
        assertEquals("Effective boolean value is not defined for this sequence", assertThrows(XPathException.class,
                () -> values(call("leading", ints(1), twoItems))).getMessage());
    }

    @Test
    void parseHtmlTidiesWithTagSoup() throws XPathException {
        // The unclosed p and br tags are repaired: html and body are added, and the second p
        // closes the first.
        NodeInfo doc = (NodeInfo) call("parse-html", new StringValue("<p>one<br>two<p>three"));
        // Having no parent marks the result as a document node.
        assertNull(doc.getParent());
        List<String> elements = new ArrayList<>();
        AxisIterator iter = doc.iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT);
        for (NodeInfo e = iter.next(); e != null; e = iter.next()) {
            elements.add(e.getLocalPart());
        }
        assertEquals(List.of("html", "body", "p", "br", "p"), elements);
        // The br element adds no text, so the string value is the three text nodes joined with
        // nothing between them.
        assertEquals("onetwothree", doc.getStringValue());
    }

    @Test
    void timestampIsNowInImplicitTimezone() throws XPathException {
        TimeZone saved = TimeZone.getDefault();
        // A non-UTC offset of +05:30 makes the offset check meaningful; the finally block restores
        // the default so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            DateTimeValue now = (DateTimeValue) call("timestamp");
            assertSame(BuiltInAtomicType.DATE_TIME_STAMP, now.getItemType());
            OffsetDateTime t = OffsetDateTime.parse(now.getStringValue());
            assertTrue(Math.abs(t.toInstant().toEpochMilli() - Instant.now().toEpochMilli()) < 1000, now.getStringValue());
            // +05:30 is 330 minutes, or 19800 seconds.
            assertEquals(330 * 60, t.getOffset().getTotalSeconds());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
