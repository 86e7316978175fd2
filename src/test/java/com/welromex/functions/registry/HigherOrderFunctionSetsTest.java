/*
 * Checks the XPath 3.1 higher-order functions and fn:put by fetching built-in function items from
 * their function sets and calling them directly from Java. fn turns a local name and arity into a
 * symbolic name in the fn namespace and asks the given set for a function item. call looks that
 * item up in XPath31HOFunctionSet, invokes it with the shared dynamic context and joins the string
 * values of the result with single spaces. Java lambdas serve as the function arguments, and n
 * reads the first item of an argument as a long.
 */
package com.welromex.functions.registry;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.nio.file.*;
import java.util.*;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.*;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.*;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.*;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.*;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.value.*;

class HigherOrderFunctionSetsTest {

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Built once per test instance over a controller for config and passed to every call made by
     * the tests.
     */
    final XPathContext context = new XPathContextMajor(new Controller(config));

    Function fn(BuiltInFunctionSet set, String local, int arity) throws XPathException {
        return set.getFunctionItem(new SymbolicName.F(new StructuredQName("fn", NamespaceConstant.FN, local), arity),
                new IndependentContext(config));
    }

    String call(String local, Sequence... args) throws XPathException {
        List<String> out = new ArrayList<>();
        // The lookup arity is the number of arguments given, which is how sort is reached both
        // with one argument and with three.
        SequenceIterator iter = fn(XPath31HOFunctionSet.getInstance(), local, args.length).call(context, args).iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.add(item.getStringValue());
        }
        return String.join(" ", out);
    }

    static long n(Sequence s) throws XPathException {
        return ((NumericValue) s.head()).longValue();
    }

    @Test
    void higherOrderFunctions() throws Exception {
        SequenceExtent nums = new SequenceExtent(List.of(new Int64Value(3), new Int64Value(1), new Int64Value(2)));
        Function twice = (c, a) -> new Int64Value(2 * n(a[0]));
        Function minus = (c, a) -> new Int64Value(n(a[0]) - n(a[1]));
        assertEquals("6 2 4", call("for-each", nums, twice));
        assertEquals("3 1", call("filter", nums, (Function) (c, a) -> BooleanValue.get(n(a[0]) % 2 == 1)));
        // Folding (3, 1, 2) from zero with subtraction gives ((0 - 3) - 1) - 2 = -6.
        assertEquals("-6", call("fold-left", nums, Int64Value.ZERO, minus));
        // fold-right nests from the other end, 3 - (1 - (2 - 0)) = 4, and for-each-pair subtracts
        // each number from itself, giving three zeros, so the joined text is 4 0 0 0.
        assertEquals("4 0 0 0", call("fold-right", nums, Int64Value.ZERO, minus) + " " + call("for-each-pair", nums, nums, minus));
        assertEquals("1 2 3", call("sort", nums));
        // With the empty collation argument and a key of minus the value, the keys -3, -1, -2 sort
        // to -3, -2, -1, which gives 3 2 1.
        assertEquals("3 2 1", call("sort", nums, EmptySequence.getInstance(), (Function) (c, a) -> new Int64Value(-n(a[0]))));
        QNameValue forEach = new QNameValue(new StructuredQName("fn", NamespaceConstant.FN, "for-each"));
        Function found = (Function) fn(XPath31HOFunctionSet.getInstance(), "function-lookup", 2).call(context, new Sequence[]{forEach, new Int64Value(2)});
        assertEquals("fn:for-each 2", call("function-name", found) + " " + call("function-arity", found));
        // apply spreads the array members as arguments, so this is for-each(nums, twice) again.
        assertEquals("6 2 4", call("apply", found, new SimpleArrayItem(List.of(nums, twice))));
        // Both parts must be empty: no for-each of arity 5 is found, and the lambda has no
        // function name.
        assertEquals("", call("function-lookup", forEach, new Int64Value(5)) + call("function-name", twice));
    }

    @Test
    void putWritesTheNodeWhenTheUpdatesAreApplied(@TempDir Path dir) throws Exception {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader("<a><b/></a>")), builder, null);
        Path file = dir.resolve("out.xml");
        Literal uri = Literal.makeLiteral(new StringValue(file.toUri().toString()));
        SystemFunction put = (SystemFunction) fn(XQUpdate10FunctionSet.getInstance(), "put", 2);
        PendingUpdateList pul = config.newPendingUpdateList();
        // evaluatePendingUpdates only records the put in pul; the file is written when the list is
        // applied.
        put.makeFunctionCall(Literal.makeLiteral(builder.getTreeInfo().getRootNode()), uri).evaluatePendingUpdates(context, pul);
        assertFalse(Files.exists(file));
        pul.apply(context, Validation.STRIP);
        // endsWith allows for whatever the serializer writes ahead of the element.
        assertTrue(Files.readString(file).endsWith("<a><b/></a>"));
        // A string argument is rejected when the call is evaluated, with this exact message.
        assertEquals("The node stored by fn:put must be a document or element node", assertThrows(XPathException.class, () -> put.makeFunctionCall(
                Literal.makeLiteral(new StringValue("x")), uri).evaluatePendingUpdates(context, pul)).getMessage());
    }
}
