package com.welromex.ee.optim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import javax.xml.transform.stream.*;

import org.junit.jupiter.api.*;

import com.welromex.config.LicenceTest;
import com.welromex.ee.stream.*;
import com.welromex.ee.update.*;

import net.sf.saxon.expr.*;
import net.sf.saxon.expr.instruct.*;
import net.sf.saxon.expr.parser.*;
import net.sf.saxon.om.*;
import net.sf.saxon.query.*;
import net.sf.saxon.trans.*;
import net.sf.saxon.tree.iter.*;

/**
 * Tests for compiled XQuery expressions: library modules, path maps and document projection,
 * updates, and streamed runs. Apart from the library module, query bodies are built as expression
 * trees rather than parsed from text.
 */
class XQueryExpressionEETest extends EETrees {

    /**
     * Two a elements with ids x and y. Only x has a c child, and d sits beside them, so a
     * projection can be seen to drop both c and d.
     */
    static final String XML = "<r><a id='x'><b>1</b><c>2</c></a><a id='y'><b>3</b></a><d/></r>";

    final StaticQueryContextEE sqc = new StaticQueryContextEE(config);

    /** /r/a[@id eq 'x']/b, or /r/a[@id eq 'x'] */
    Expression path(String id, boolean b) {
        Expression a = new SlashExpression(new SlashExpression(new RootExpression(), step(AxisInfo.CHILD, "r")),
                new FilterExpression(step(AxisInfo.CHILD, "a"), idEq(id)));
        return b ? new SlashExpression(a, step(AxisInfo.CHILD, "b")) : a;
    }

    /**
     * Each query gets its own module and executable. The cast lets tests reach the members only
     * the EE class has.
     */
    XQueryExpressionEE query(Expression body, boolean streaming) throws XPathException {
        QueryModule main = new QueryModule(sqc);
        main.setExecutable(sqc.makeExecutable());
        XQueryExpression q = config.makeXQueryExpression(body, main, streaming);
        assertInstanceOf(XQueryExpressionEE.class, q);
        return (XQueryExpressionEE) q;
    }

    /**
     * The declaration is left out so that results compare as plain markup strings.
     */
    static String serialize(NodeInfo node) throws XPathException {
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        QueryResult.serialize(node, new StreamResult(out), props);
        return out.toString();
    }

    @Test
    void libraryModules() throws Exception {
        sqc.compileLibrary("xquery version '3.1'; module namespace m = 'urn:m'; declare variable $m:v := 1;");
        QueryLibrary lib = sqc.getCompiledLibrary("urn:m");
        assertEquals("urn:m", lib.getModuleNamespace());
        // its declarations, as the compiler hands them over, are copied into an importing module
        GlobalVariable v = new GlobalVariable();
        v.setVariableQName(new StructuredQName("m", "urn:m", "v"));
        v.setSelectExpression(seq(1));
        lib.declareVariable(v);
        XQueryFunction f = new XQueryFunction();
        f.setFunctionName(new StructuredQName("m", "urn:m", "f"));
        lib.getGlobalFunctionLibrary().declareFunction(f);
        QueryModule main = new QueryModule(sqc);
        lib.getExecutable().fixupQueryModules(main);
        GlobalVariable copy = main.getModuleVariables().next();
        // The importing module gets a new variable object with the same name, and that object
        // shares the original select expression. The function definition is not copied at all: the
        // same object is handed over.
        assertNotSame(v, copy);
        assertEquals(v.getVariableQName(), copy.getVariableQName());
        assertSame(v.getSelectExpression(), copy.getSelectExpression());
        assertSame(f, main.getGlobalFunctionLibrary().getFunctionDefinitions().next());
        // Text that has no module declaration is refused with this message.
        assertEquals("A library module must start with a module declaration", assertThrows(XPathException.class,
                () -> sqc.compileLibrary("declare variable $x := 1;")).getMessage());
    }

    @Test
    void pathMapAndDocumentProjection() throws Exception {
        XQueryExpressionEE q = query(path("x", true), false);
        // The explanation goes to standard error. Its lines are joined with the platform separator
        // and end with a trailing one.
        assertEquals(String.join(System.lineSeparator(), "DOCUMENT PROJECTION: PATH MAP", "ROOT (context document)",
                "  child::r", "    child::a", "      attribute::id (atomized)", "      child::b (atomized)", ""),
                LicenceTest.stderrOf(q::explainPathMap));
        // the projector is licensed: it is made directly, behind the check
        assertThrows(LicenseException.class, () -> config.makeDocumentProjector(q));
        PathMap.PathMapRoot root = q.getPathMap().getContextDocumentRoot();
        // The projector passes on only what the path map reaches. Both a elements keep their id
        // attributes because the predicate tests each one, while c and d are dropped.
        NodeInfo projected = doc(XML, next -> new Projector(root, next));
        assertEquals("<r><a id=\"x\"><b>1</b></a><a id=\"y\"><b>3</b></a></r>", serialize(projected));
        // The query runs against the projected tree with the document as context item at position
        // 1. Its "1" shows that projection kept all the query needs.
        ctx.setCurrentIterator(new ManualIterator(projected, 1));
        assertEquals("1", eval(q.getExpression()));
    }

    @Test
    void projectionKeepsWhatAUsedGlobalSelects() throws Exception {
        QueryModule main = new QueryModule(sqc);
        main.setExecutable(sqc.makeExecutable());
        main.getExecutable().setTopLevelPackage(main.getPackageData());
        GlobalVariable v = new GlobalVariable();
        v.init(path("x", false), new StructuredQName("", "", "v"));
        main.declareVariable(v);
        GlobalVariableReference ref = new GlobalVariableReference(v);
        v.registerReference(ref);
        XQueryExpressionEE q = (XQueryExpressionEE) config.makeXQueryExpression(ref, main, false);
        NodeInfo projected = doc(XML, next -> new Projector(q.getPathMap().getContextDocumentRoot(), next));
        ctx.setCurrentIterator(new ManualIterator(projected, 1));
        // The body is only a variable reference, yet the path map still covers what the variable
        // selects. The whole a element is kept, so its string value is "12", from b=1 and c=2.
        assertEquals("12", eval(q.getExpression()));
    }

    @Test
    void runUpdate() throws Exception {
        XQueryExpressionEE q = query(new DeleteExpression(path("y", false)), false);
        assertTrue(q.isUpdateQuery());
        NodeInfo doc = doc(XML, null);
        DynamicQueryContext env = new DynamicQueryContext(config);
        env.setContextItem(doc);
        // The update is applied in place, and the updated document is returned.
        assertEquals(doc, q.runUpdate(env).iterator().next());
        assertEquals("<r><a id=\"x\"><b>1</b><c>2</c></a><d/></r>", serialize(doc));
        // with an agent, and nothing left to delete
        List<NodeInfo> updated = new ArrayList<>();
        // The y element is already gone, so this second run finds nothing to delete and never
        // calls the agent.
        q.runUpdate(env, (node, controller) -> updated.add(node));
        assertTrue(updated.isEmpty());
        // A query that does not update is refused by runUpdate.
        assertThrows(XPathException.class, () -> query(path("x", true), false).runUpdate(env));
        assertInstanceOf(PendingUpdateListImpl.class, config.newPendingUpdateList());
    }

    @Test
    void runStreamed() throws Exception {
        XQueryExpressionEE q = query(path("x", true), false);
        StringWriter out = new StringWriter();
        DynamicQueryContext env = new DynamicQueryContext(config);
        StreamSource source = new StreamSource(new StringReader(XML));
        // compiling for streaming is licensed: without a licence the query is not inverted
        XQueryExpressionEE unlicensed = query(path("x", true), true);
        assertEquals("Query was not compiled for streaming", assertThrows(XPathException.class,
                () -> unlicensed.runStreamed(env, source, new StreamResult(out), null)).getMessage());
        // behind the check: the inversion the licensed constructor makes
        Field inversion = XQueryExpressionEE.class.getDeclaredField("inversion");
        inversion.setAccessible(true);
        inversion.set(q, Inversion.invertExpression(q.getExpression(), false));
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        q.runStreamed(env, source, new StreamResult(out), props);
        assertEquals("<b>1</b>", out.toString());
        // /r/a/b with an item separator: the items pass through the sequence normalizer
        XQueryExpressionEE all = query(new SlashExpression(new SlashExpression(new SlashExpression(new RootExpression(),
                step(AxisInfo.CHILD, "r")), step(AxisInfo.CHILD, "a")), step(AxisInfo.CHILD, "b")), false);
        inversion.set(all, Inversion.invertExpression(all.getExpression(), false));
        // With a separator set, the two b items are written with "|" between them.
        props.setProperty("item-separator", "|");
        StringWriter separated = new StringWriter();
        all.runStreamed(env, new StreamSource(new StringReader(XML)), new StreamResult(separated), props);
        assertEquals("<b>1</b>|<b>3</b>", separated.toString());
    }
}
