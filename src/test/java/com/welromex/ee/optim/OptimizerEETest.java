package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.math.BigDecimal;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class OptimizerEETest extends EETrees {

    boolean optimizedGc(Expression a, Expression b, Class<?> expected) throws XPathException {
        Expression e = opt.optimizeGeneralComparison(visitor, gc(a, b), false, cisi);
        assertInstanceOf(expected, e);
        return e.effectiveBooleanValue(ctx);
    }

    @Test
    void generalComparisons() throws Exception {
        assertTrue(optimizedGc(seq(1, 2, 3), seq(3, 4), GeneralComparisonEE.class));
        assertFalse(optimizedGc(seq(1, 2), seq(3, 4), GeneralComparisonEE.class));
        // the hash join matches numbers across integer, decimal and double
        assertTrue(optimizedGc(seq(new DecimalValue(new BigDecimal("1.5")), 2), seq(new DoubleValue(2.0), 9), GeneralComparisonEE.class));
        assertFalse(optimizedGc(seq(new DecimalValue(new BigDecimal("1.5")), 2), seq(new DoubleValue(1.25), 9), GeneralComparisonEE.class));
        // incomparable values: found on the first pair, or by the hash join
        for (Literal[] pair : new Literal[][]{{seq(1, 2), seq("a", 3)}, {seq(1, "x"), seq(2, 3)}}) {
            XPathException e = assertThrows(XPathException.class, () -> optimizedGc(pair[0], pair[1], GeneralComparisonEE.class));
            assertEquals("XPTY0004", e.getErrorCodeLocalPart());
        }
        // a literal of more than 8 values becomes a map test
        assertTrue(optimizedGc(seq(20, 7), seq(1, 2, 3, 4, 5, 6, 7, 8, 9), SystemFunctionCall.class));
        assertFalse(optimizedGc(seq(20, 0), seq(1, 2, 3, 4, 5, 6, 7, 8, 9), SystemFunctionCall.class));
        // an indexed variable becomes an indexed lookup
        LetExpression let = let(seq(5, 6, 7), null);
        let.setIndexedVariable();
        let.setAction(gc(new LocalVariableReference(let), seq(7, 8)));
        Expression lookup = opt.optimizeGeneralComparison(visitor, (GeneralComparison) let.getAction(), false, cisi);
        assertInstanceOf(IndexedLookupExpression.class, lookup);
        let.setAction(lookup);
        assertEquals("true", eval(let));
    }

    @Test
    void indexedFilters() throws Exception {
        NodeInfo r = doc("<r><a id='x'>1</a><a id='y'>2</a><a id='x'>3</a></r>", null).iterateAxis(AxisInfo.CHILD).next();
        List<NodeInfo> as = new ArrayList<>();
        SequenceIterator it = r.iterateAxis(AxisInfo.CHILD);
        for (Item i = it.next(); i != null; i = it.next()) {
            as.add((NodeInfo) i);
        }
        // let $v := (a, a, a) return for $i in (1, 2) return $v[@id eq 'x']
        LetExpression let = let(Literal.makeLiteral(SequenceExtent.makeSequenceExtent(as)), null);
        FilterExpression f = new FilterExpression(new LocalVariableReference(let), idEq("x"));
        ForExpression loop = new ForExpression();
        loop.setSequence(seq(1, 2));
        loop.setAction(f);
        let.setAction(loop);
        String expected = eval(let);
        assertEquals("1 3 1 3", expected);
        loop.setAction(opt.tryIndexedFilter(f, visitor, true, false));
        assertInstanceOf(IndexedFilterExpression.class, loop.getActionOp().getChildExpression());
        assertEquals(expected, eval(let));
        // /r/a[@id eq 'x'] becomes a call on a generated key
        SlashExpression path = new SlashExpression(new SlashExpression(new RootExpression(), step(AxisInfo.CHILD, "r")),
                new FilterExpression(step(AxisInfo.CHILD, "a"), idEq("x")));
        Expression key = opt.convertPathExpressionToKey(path, visitor);
        assertTrue(key.isCallOn(KeyFn.class));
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
        Expression sw = opt.trySwitch(choose);
        assertInstanceOf(SwitchExpression.class, sw);
        x.setAction(sw);
        assertEquals("c", eval(x));
        x.setSequence(seq(9));
        assertEquals("d", eval(x));
        // $x eq 1 or $x eq 2 or $x eq 9 becomes $x = (1, 2, 9)
        OrExpression or = or(or(eq(new LocalVariableReference(x), seq(1)),
                eq(new LocalVariableReference(x), seq(2))), eq(new LocalVariableReference(x), seq(9)));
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
        Expression inlined = opt.tryInlineFunctionCall(new UserFunctionCall(fn, new Expression[]{seq(3)}), visitor, cisi);
        assertInstanceOf(LetExpression.class, inlined);
        assertEquals("true", eval(inlined));
        // for $i in (1, 2) return ($i, (1,2,3)=(3,4) or 1=2): the loop-independent part becomes a global
        List<GlobalVariable> globals = new ArrayList<>();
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
        Expression promoted = opt.promoteExpressionsToGlobal(loop, gvm, visitor);
        assertEquals(1, globals.size());
        assertSame(costly, globals.get(0).getSelectExpression());
        assertInstanceOf(GlobalVariableReference.class, ((Block) loop.getActionOp().getChildExpression()).getOperanda()[1].getChildExpression());
        assertEquals("1 true 2 true", eval(promoted));
        // (X, X) with a costly X binds X once in a let
        Expression twice = new Block(new Expression[]{or(costly(), costly()), or(costly(), costly())});
        Expression cse = opt.eliminateCommonSubexpressions(twice);
        assertInstanceOf(LetExpression.class, cse);
        assertInstanceOf(LocalVariableReference.class, twice.operands().iterator().next().getChildExpression());
        assertEquals("true true", eval(cse));
    }

    @Test
    void otherRewrites() throws Exception {
        // xsl:number level="any" on a named element becomes an accumulator
        StylesheetPackage pack = new StylesheetPackage(config);
        IndependentContext xsl = new IndependentContext(config) {
            public PackageData getPackageData() {
                return pack;
            }
        };
        NameTest a = new NameTest(Type.ELEMENT, "", "a", null);
        NumberInstruction ni = new NumberInstruction(new ContextItemExpression(), 2, null, null);
        ni.setRetainedStaticContext(xsl.makeRetainedStaticContext());
        Expression acc = opt.optimizeNumberInstruction(ni, config.makeContextItemStaticInfo(a, false));
        assertInstanceOf(FilterExpression.class, acc);
        assertTrue(pack.getAccumulatorRegistry().getAllAccumulators().iterator().hasNext());
        assertNull(opt.optimizeNumberInstruction(new NumberInstruction(new ContextItemExpression(), 1, null, null), cisi));
        // the context item passed on to a result is copied; atomic values are not
        Block block = new Block(new Expression[]{new ContextItemExpression(), seq("x")});
        ForEach each = new ForEach(seq(1), block);
        opt.makeCopyOperationsExplicit(each, ExpressionTool.findOperand(each, block));
        assertInstanceOf(CopyOf.class, block.getOperanda()[0].getChildExpression());
        assertInstanceOf(Literal.class, block.getOperanda()[1].getChildExpression());
        // $v/a is sorted only when $v holds more than one node
        LetExpression v = let(seq(1, 2), null);
        Expression step = new AxisExpression(AxisInfo.CHILD, a);
        SlashExpression path = new SlashExpression(new LocalVariableReference(v), step);
        DocumentSorter sorter = new DocumentSorter(path);
        assertInstanceOf(ConditionalSorter.class, opt.makeConditionalDocumentSorter(sorter, path));
        SlashExpression rooted = new SlashExpression(new RootExpression(), step.copy(null));
        assertSame(rooted, opt.makeConditionalDocumentSorter(new DocumentSorter(rooted), rooted));
        // xsl:for-each runs on several threads when multithreading is allowed
        ForEach loop = new ForEach(seq(1, 2, 3), or(gc(new ContextItemExpression(), seq(2)), gc(seq(1), seq(2))));
        Expression mt = opt.generateMultithreadedInstruction(loop);
        assertInstanceOf(MultithreadedForEach.class, mt);
        assertEquals("false true false", eval(mt));
        config.setConfigurationProperty(FEATURE + "allow-multithreading", false);
        assertSame(loop, opt.generateMultithreadedInstruction(loop));
        // a byte code candidate evaluates as its child until it is compiled
        Expression candidate = opt.makeByteCodeCandidate(null, loop, "main");
        assertInstanceOf(ByteCodeCandidate.class, candidate);
        assertEquals("false true false", eval(candidate));
        config.setConfigurationProperty(FEATURE + "generateByteCode", false);
        assertSame(loop, opt.makeByteCodeCandidate(null, loop, "main"));
    }
}
