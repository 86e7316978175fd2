/*
 * Exercises the enterprise optimizer's rewrites one at a time. Each test builds a tree with the
 * EETrees helpers and calls a single optimizer method. It then checks the kind of node returned
 * and, in most cases, that evaluating the rewrite gives the same answer as the original. Some
 * rewrites are checked by side effects instead, such as a key, accumulator or global variable
 * being registered.
 */
package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.*;

import java.math.*;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import com.welromex.ee.bytecode.*;
import com.welromex.ee.stream.*;
import com.welromex.ee.trans.*;

import net.sf.saxon.expr.*;
import net.sf.saxon.expr.instruct.*;
import net.sf.saxon.expr.parser.*;
import net.sf.saxon.expr.sort.*;
import net.sf.saxon.functions.*;
import net.sf.saxon.om.*;
import net.sf.saxon.pattern.*;
import net.sf.saxon.style.*;
import net.sf.saxon.sxpath.*;
import net.sf.saxon.trans.*;
import net.sf.saxon.type.*;
import net.sf.saxon.value.*;

class OptimizerEETest extends EETrees {

    /**
     * Rewrites a = b and checks the class of the result, then returns its effective boolean value.
     */
    boolean optimizedGc(Expression a, Expression b, Class<?> expected) throws XPathException {
        Expression e = opt.optimizeGeneralComparison(visitor, gc(a, b), false, cisi);
        assertInstanceOf(expected, e);
        return e.effectiveBooleanValue(ctx);
    }

    @Test
    void generalComparisons() throws Exception {
        // without a licence the configuration keeps the base optimizer: the tries use OptimizerEE directly
        assertFalse(config.obtainOptimizer() instanceof OptimizerEE);
        // (1, 2, 3) = (3, 4) is true through 3; (1, 2) = (3, 4) shares no value.
        assertTrue(optimizedGc(seq(1, 2, 3), seq(3, 4), GeneralComparisonEE.class));
        assertFalse(optimizedGc(seq(1, 2), seq(3, 4), GeneralComparisonEE.class));
        // the hash join matches numbers across integer, decimal and double
        assertTrue(optimizedGc(seq(new BigDecimalValue(new BigDecimal("1.5")), 2), seq(new DoubleValue(2.0), 9), GeneralComparisonEE.class));
        assertFalse(optimizedGc(seq(new BigDecimalValue(new BigDecimal("1.5")), 2), seq(new DoubleValue(1.25), 9), GeneralComparisonEE.class));
        // incomparable values: found on the first pair, or by the hash join
        for (Literal[] pair : new Literal[][]{{seq(1, 2), seq("a", 3)}, {seq(1, "x"), seq(2, 3)}}) {
            // Comparing an integer with a string must raise an error whose message begins "Cannot
            // compare ".
            XPathException e = assertThrows(XPathException.class, () -> optimizedGc(pair[0], pair[1], GeneralComparisonEE.class));
            assertTrue(e.getMessage().startsWith("Cannot compare "), e.getMessage());
        }
        // a literal of more than 8 values becomes a map test
        assertTrue(optimizedGc(seq(20, 7), seq(1, 2, 3, 4, 5, 6, 7, 8, 9), SystemFunctionCall.class));
        assertFalse(optimizedGc(seq(20, 0), seq(1, 2, 3, 4, 5, 6, 7, 8, 9), SystemFunctionCall.class));
        // an indexed variable becomes an indexed lookup
        LetExpression let = let(seq(5, 6, 7), null);
        // Marking the variable as indexed lets the optimizer build an indexed lookup on it.
        let.setIndexedVariable();
        let.setAction(gc(new LocalVariableReference(let), seq(7, 8)));
        Expression lookup = opt.optimizeGeneralComparison(visitor, (GeneralComparison) let.getAction(), false, cisi);
        assertInstanceOf(IndexedLookupExpression.class, lookup);
        // The lookup is placed back under the let, so it evaluates with $v bound; 7 is in (5, 6,
        // 7).
        let.setAction(lookup);
        assertEquals("true", eval(let));
    }

    @Test
    void indexedFilters() throws Exception {
        // r is the r element, the first child of the document node.
        NodeInfo r = doc("<r><a id='x'>1</a><a id='y'>2</a><a id='x'>3</a></r>", null).iterateAxis(AxisInfo.CHILD).next();
        // let $v := (a, a, a) return for $i in (1, 2) return $v[@id eq 'x']
        LetExpression let = let(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(r.iterateAxis(AxisInfo.CHILD))), null);
        FilterExpression f = new FilterExpression(new LocalVariableReference(let), idEq("x"));
        ForExpression loop = new ForExpression();
        loop.setSequence(seq(1, 2));
        loop.setAction(f);
        let.setAction(loop);
        // The elements with id x hold 1 and 3, and the loop runs twice, giving "1 3 1 3".
        String expected = eval(let);
        assertEquals("1 3 1 3", expected);
        // The indexed filter replaces the plain one and must give the same string.
        loop.setAction(opt.tryIndexedFilter(f, visitor, true, false));
        assertInstanceOf(IndexedFilterExpression.class, loop.getActionOp().getChildExpression());
        assertEquals(expected, eval(let));
        // /r/a[@id eq 'x'] becomes a call on a generated key
        SlashExpression path = new SlashExpression(new SlashExpression(new RootExpression(), step(AxisInfo.CHILD, "r")),
                new FilterExpression(step(AxisInfo.CHILD, "a"), idEq("x")));
        Expression key = opt.convertPathExpressionToKey(path, visitor);
        assertTrue(key.isCallOn(KeyFn.class));
        // The rewrite registers a key definition under the name kk100 in the saxon namespace in
        // the static context's key manager.
        assertNotNull(env.getKeyManager().getKeyDefinitionSet(new StructuredQName("saxon", "http://saxon.sf.net/", "kk100")));
    }

    @Test
    void switchAndOrChains() throws Exception {
        // if ($x eq 1) then 'a' else if ($x eq 2) then 'b' else if ($x eq 3 or $x eq 4) then 'c' else 'd'
        LetExpression x = let(seq(4), SequenceType.SINGLE_INTEGER);
        Expression[] conds = {eq(new LocalVariableReference(x), seq(1)), eq(new LocalVariableReference(x), seq(2)),
                or(eq(new LocalVariableReference(x), seq(3)), eq(new LocalVariableReference(x), seq(4))),
                Literal.makeLiteral(BooleanValue.TRUE)};
        Choose choose = new Choose(conds, new Expression[]{seq("a"), seq("b"), seq("c"), seq("d")});
        choose.setRetainedStaticContext(rsc);
        // Every branch tests $x against constants, so the chain becomes a switch.
        Expression sw = opt.trySwitch(choose);
        assertInstanceOf(SwitchExpression.class, sw);
        x.setAction(sw);
        // With $x = 4 the or-branch matches, giving c; with $x = 9 no test matches, so the default
        // d is taken.
        assertEquals("c", eval(x));
        x.setSequence(seq(9));
        assertEquals("d", eval(x));
        // $x eq 1 or $x eq 2 or $x eq 9 becomes $x = (1, 2, 9)
        OrExpression or = or(or(eq(new LocalVariableReference(x), seq(1)),
                eq(new LocalVariableReference(x), seq(2))), eq(new LocalVariableReference(x), seq(9)));
        // The or chain of eq tests on one variable is folded into one general comparison; 9 is
        // among (1, 2, 9), while 3 is not.
        Expression folded = opt.tryGeneralComparison(visitor, cisi, or);
        assertInstanceOf(GeneralComparisonEE.class, folded);
        x.setAction(folded);
        assertEquals("true", eval(x));
        x.setSequence(seq(3));
        assertEquals("false", eval(x));
    }

    @Test
    void inliningGlobalsAndCommonSubexpressions() throws Exception {
        // declare function f($p) { $p eq 3 }; f(3)
        UserFunctionParameter p = new UserFunctionParameter();
        p.setRequiredType(SequenceType.SINGLE_INTEGER);
        UserFunction fn = new UserFunction();
        fn.setParameterDefinitions(new UserFunctionParameter[]{p});
        fn.setBody(eq(new LocalVariableReference(p), seq(3)));
        // The call f(3) is replaced by a let that binds $p to 3 around the body, and 3 eq 3 gives
        // true.
        Expression inlined = opt.tryInlineFunctionCall(new UserFunctionCall(fn, new Expression[]{seq(3)}), visitor, cisi);
        assertInstanceOf(LetExpression.class, inlined);
        assertEquals("true", eval(inlined));
        // a memo function is not inlined
        UserFunction memo = config.newUserFunction(true, FunctionStreamability.UNCLASSIFIED);
        memo.setBody(seq(3));
        UserFunctionCall memoCall = new UserFunctionCall(memo, new Expression[0]);
        // A memo function call comes back as the same object.
        assertSame(memoCall, opt.tryInlineFunctionCall(memoCall, visitor, cisi));
        // for $i in (1, 2) return ($i, (1,2,3)=(3,4) or 1=2): the loop-independent part becomes a global
        List<GlobalVariable> globals = new ArrayList<>();
        // Records each new global; getEquivalentVariable returns null, so no existing global is
        // ever reused.
        GlobalVariableManager gvm = new GlobalVariableManager() {
            public void addGlobalVariable(GlobalVariable v) {
                globals.add(v);
            }

            public GlobalVariable getEquivalentVariable(Expression select) {
                return null;
            }
        };
        ForExpression loop = new ForExpression();
        loop.setSequence(seq(1, 2));
        Expression costly = costly();
        loop.setAction(new Block(new Expression[]{new LocalVariableReference(loop), costly}));
        // The costly part does not use $i, so it becomes one global and its place in the loop is
        // taken by a reference to that global.
        Expression promoted = opt.promoteExpressionsToGlobal(loop, gvm, visitor);
        assertEquals(1, globals.size());
        assertSame(costly, globals.get(0).getSelectExpression());
        assertInstanceOf(GlobalVariableReference.class, ((Block) loop.getActionOp().getChildExpression()).getOperanda()[1].getChildExpression());
        // Each iteration yields $i and then the global's value: "1 true 2 true".
        assertEquals("1 true 2 true", eval(promoted));
        // (X, X) with a costly X binds X once in a let
        Expression twice = new Block(new Expression[]{or(costly(), costly()), or(costly(), costly())});
        // The repeated costly expression is bound once by a let, and the block's operand becomes a
        // reference to it; the block still gives "true true".
        Expression cse = opt.eliminateCommonSubexpressions(twice);
        assertInstanceOf(LetExpression.class, cse);
        assertInstanceOf(LocalVariableReference.class, twice.operands().iterator().next().getChildExpression());
        assertEquals("true true", eval(cse));
    }

    @Test
    void otherRewrites() throws Exception {
        // xsl:number level="any" on a named element becomes an accumulator
        StylesheetPackage pack = new StylesheetPackage(config);
        // Overriding getPackageData makes the optimizer register the accumulator in this package,
        // which the assertion below reads.
        IndependentContext xsl = new IndependentContext(config) {
            public PackageData getPackageData() {
                return pack;
            }
        };
        NameTest a = new NameTest(Type.ELEMENT, "", "a", null);
        NumberInstruction ni = new NumberInstruction(new ContextItemExpression(), 2, null, null);
        ni.setRetainedStaticContext(xsl.makeRetainedStaticContext());
        // With level value 2 on an element test for a, the rewrite gives a filter and registers an
        // accumulator; with level value 1 it returns null.
        Expression acc = opt.optimizeNumberInstruction(ni, config.makeContextItemStaticInfo(a, false));
        assertInstanceOf(FilterExpression.class, acc);
        assertTrue(pack.getAccumulatorRegistry().getAllAccumulators().iterator().hasNext());
        assertNull(opt.optimizeNumberInstruction(new NumberInstruction(new ContextItemExpression(), 1, null, null), cisi));
        // the context item passed on to a result is copied; atomic values are not
        Block block = new Block(new Expression[]{new ContextItemExpression(), seq("x")});
        ForEach each = new ForEach(seq(1), block);
        // The context-item operand is wrapped in a copy, while the string literal stays as it is.
        opt.makeCopyOperationsExplicit(each, ExpressionTool.findOperand(each, block));
        assertInstanceOf(CopyOf.class, block.getOperanda()[0].getChildExpression());
        assertInstanceOf(Literal.class, block.getOperanda()[1].getChildExpression());
        // $v/a is sorted only when $v holds more than one node
        LetExpression v = let(seq(1, 2), null);
        Expression step = new AxisExpression(AxisInfo.CHILD, a);
        SlashExpression path = new SlashExpression(new LocalVariableReference(v), step);
        DocumentSorter sorter = new DocumentSorter(path);
        // A path starting from a variable gets a conditional sorter, while a path from the root is
        // returned as the same object.
        assertInstanceOf(ConditionalSorter.class, opt.makeConditionalDocumentSorter(sorter, path));
        SlashExpression rooted = new SlashExpression(new RootExpression(), step.copy(null));
        assertSame(rooted, opt.makeConditionalDocumentSorter(new DocumentSorter(rooted), rooted));
        // xsl:for-each runs on several threads when multithreading is allowed
        ForEach loop = new ForEach(seq(1, 2, 3), or(gc(new ContextItemExpression(), seq(2)), gc(seq(1), seq(2))));
        Expression mt = opt.generateMultithreadedInstruction(loop);
        assertInstanceOf(MultithreadedForEach.class, mt);
        assertEquals("false true false", eval(mt));
        // With multithreading disallowed, the loop is returned unchanged.
        config.setConfigurationProperty(FEATURE + "allow-multithreading", false);
        assertSame(loop, opt.generateMultithreadedInstruction(loop));
        // a byte code candidate evaluates as its child until it is compiled
        Expression candidate = opt.makeByteCodeCandidate(null, loop, "main");
        assertInstanceOf(ByteCodeCandidate.class, candidate);
        // The candidate has not been compiled yet and gives the loop's own result.
        assertEquals("false true false", eval(candidate));
        FilterExpression f = new FilterExpression(seq(1, 2), eq(new ContextItemExpression(), seq(2)));
        // The filter's predicate is replaced by a candidate, and (1, 2)[. eq 2] still gives "2".
        opt.injectByteCodeCandidates(f);
        assertInstanceOf(ByteCodeCandidate.class, f.getFilter());
        assertEquals("2", eval(f));
        // A literal select expression is returned as the same object.
        assertSame(f.getSelectExpression(), opt.compileToByteCode(null, f.getSelectExpression(), "main", 6));
        config.setConfigurationProperty(FEATURE + "generateByteCode", false);
        // With generateByteCode off, no candidate is made and the loop is returned unchanged.
        assertSame(loop, opt.makeByteCodeCandidate(null, loop, "main"));
    }

    @Test
    void streamabilityChecks() throws Exception {
        // without a licence streaming is off, so a template declared streamable is refused
        TemplateRuleEE rule = new TemplateRuleEE();
        // A rule not declared streamable passes the check without an error.
        opt.checkStreamability(new XSLTemplate(), rule);
        rule.setDeclaredStreamable(true);
        assertTrue(assertThrows(XPathException.class, () -> opt.checkStreamability(new XSLTemplate(), rule)).getMessage()
                .startsWith("Template rule is declared streamable but it does not satisfy the streamability rules."));
        // a function body is checked against its declared streamability
        Object[][] cases = {{FunctionStreamability.INSPECTION, SequenceType.SINGLE_INTEGER, null},
            {FunctionStreamability.ASCENT, SequenceType.ANY_SEQUENCE, "must not accept a sequence"},
            {FunctionStreamability.FILTER, SequenceType.SINGLE_INTEGER, "must return striding nodes"}};
        for (Object[] c : cases) {
            UserFunctionParameter p = new UserFunctionParameter();
            p.setRequiredType((SequenceType) c[1]);
            UserFunction fn = new StreamableUserFunction();
            fn.setDeclaredStreamability((FunctionStreamability) c[0]);
            fn.setParameterDefinitions(new UserFunctionParameter[]{p});
            fn.setBody(seq(1));
            if (c[2] == null) {
                opt.assessFunctionStreamability(new XSLFunction(), fn);
            } else {
                assertTrue(assertThrows(XPathException.class, () -> opt.assessFunctionStreamability(new XSLFunction(), fn))
                        .getMessage().contains((String) c[2]));
            }
        }
        // for $x in (1, 2) return $x becomes (1, 2) ! .; some $x in (1, 2, 3) satisfies $x eq 2 becomes a filter
        ForExpression loop = new ForExpression();
        loop.setSequence(seq(1, 2));
        loop.setAction(new LocalVariableReference(loop));
        // The loop whose action is its own variable becomes a for-each that gives the same "1 2".
        Expression mapped = opt.optimizeForExpressionForStreaming(loop);
        assertInstanceOf(ForEach.class, mapped);
        assertEquals("1 2", eval(mapped));
        QuantifiedExpression some = new QuantifiedExpression();
        some.setSequence(seq(1, 2, 3));
        some.setAction(eq(new LocalVariableReference(some), seq(2)));
        // The quantified expression is replaced by another kind of expression that still gives
        // true, since 2 is in (1, 2, 3).
        Expression filter = opt.optimizeQuantifiedExpressionForStreaming(some);
        assertFalse(filter instanceof QuantifiedExpression);
        assertEquals("true", eval(filter));
        // arguments of streaming calls: grounded ones are evaluated, others are not
        Expression arg = seq(1, 2);
        Streamability.setPostureAndSweep(arg, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        // A grounded, motionless argument is evaluated, giving the values 1 and 2.
        assertEquals("1 2", eval(Literal.makeLiteral((GroundedValue) opt.evaluateStreamingArgument(arg, ctx))));
        Streamability.setPostureAndSweep(arg, PostureAndSweep.ROAMING_AND_FREE_RANGING);
        // A roaming, free-ranging argument is not evaluated, and an empty value comes back.
        assertEquals(0, ((GroundedValue) opt.evaluateStreamingArgument(arg, ctx)).getLength());
    }

    @Test
    void vendorStreamFunction(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("in.xml"), "<doc><item>a</item><other/><item>b</item></doc>");
        // stream(doc('in.xml')/doc/item)
        Doc doc = new Doc();
        doc.setRetainedStaticContext(rsc);
        // The select is doc(uri)/doc/item over the file written above.
        Expression select = new SlashExpression(new SlashExpression(doc.makeFunctionCall(seq(file.toUri().toString())),
                step(AxisInfo.CHILD, "doc")), step(AxisInfo.CHILD, "item"));
        select.setRetainedStaticContext(rsc);
        Expression streamed = opt.optimizeSaxonStreamFunction(visitor, cisi, select);
        assertInstanceOf(StreamInstr.class, ((ForEach) streamed).getActionExpression());
        // Only the two item elements are streamed, so the other element is skipped and the result
        // is "a b".
        assertEquals("a b", eval(streamed));
        // A literal is not a path that can be streamed, so null comes back.
        assertNull(opt.optimizeSaxonStreamFunction(visitor, cisi, seq(1)));
    }
}
