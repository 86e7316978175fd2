package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.ExpressionCompilerMap;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class CompilerServiceTest {

    static final String FEATURE = "http://saxon.sf.net/feature/";

    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    final CompilerService service = config.makeCompilerService(50);
    final XPathContext context = new XPathContextMajor(new Controller(config));

    static Expression call(String name, Expression... args) {
        return SystemFunction.makeCall(name, null, args);
    }

    static Literal lit(Item... items) {
        return Literal.makeLiteral(SequenceExtent.makeSequenceExtent(Arrays.asList(items)));
    }

    static Literal str(String s) {
        return Literal.makeLiteral(StringValue.makeStringValue(s));
    }

    static Expression count123() {
        return call("count", lit(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2), Int64Value.makeIntegerValue(3)));
    }

    static List<String> all(SequenceIterator it) throws XPathException {
        List<String> out = new ArrayList<>();
        for (Item i = it.next(); i != null; i = it.next()) {
            out.add(i.getStringValue());
        }
        return out;
    }

    List<String> pushed(Expression e) throws XPathException {
        List<String> out = new ArrayList<>();
        context.setReceiver(new SequenceReceiver() {
            public void append(Item item) {
                out.add(item.getStringValue());
            }
        });
        e.process(context);
        return out;
    }

    /** Compile for item, iterator and push modes, then for the boolean mode, and compare with interpretation. */
    Item agree(Expression exp, String... expected) throws Exception {
        CompiledExpression c = service.compileToByteCode(exp, "try", 1 | 2 | 4);
        assertNotNull(c, exp.toShortString());
        Item item = c.evaluateItem(context);
        assertEquals(expected[0], item.getStringValue());
        assertEquals(exp.evaluateItem(context).getStringValue(), item.getStringValue());
        assertEquals(Arrays.asList(expected), all(c.iterate(context)));
        assertEquals(all(exp.iterate(context)), all(c.iterate(context)));
        assertEquals(pushed(exp), pushed(c));
        if (expected.length == 1) {
            CompiledExpression b = service.compileToByteCode(exp, "try", 32);
            assertEquals(exp.effectiveBooleanValue(context), b.effectiveBooleanValue(context));
            assertEquals(expected[0], b.evaluateItem(context).getStringValue());
        }
        return item;
    }

    @Test
    void compiledExpressionsGiveWhatInterpretationGives() throws Exception {
        agree(call("string-length", str("abcd")), "4");
        agree(call("concat", str("a"), str("b")), "ab");
        agree(count123(), "3");
        agree(call("exists", Literal.makeEmptySequence()), "false");
        AtomicSequenceConverter asc = new AtomicSequenceConverter(
                lit(StringValue.makeStringValue("1"), StringValue.makeStringValue("2")), BuiltInAtomicType.INTEGER);
        asc.allocateConverter(config, true);
        assertTrue(agree(asc, "1", "2") instanceof IntegerValue);
    }

    @Test
    void kindWithNoCompilerIsRefused() throws Exception {
        Expression e = new ContextItemExpression();
        assertThrows(CannotCompileException.class, () -> ExpressionCompilerMap.getExpressionCompiler(e, service));
        assertNull(service.compileToByteCode(call("count", e), "refused", 1));
        assertNotNull(service.compileToByteCode(count123(), "after", 1));
    }

    /** A context whose configuration hands out the licensed optimizer, constructed directly (behind the check). */
    XPathContext hotContext() {
        Configuration hot = new Configuration() {
            public Optimizer obtainOptimizer() {
                return new OptimizerEE(this);
            }
        };
        hot.setConfigurationProperty(FEATURE + "generateByteCode", true);
        Executable exec = new Executable(config);
        exec.setCompilerService(service);
        return new XPathContextMajor(new Controller(hot, exec));
    }

    @Test
    void hotSpotIsInterpretedUntilCountDownThenCompiled() throws Exception {
        XPathContext hot = hotContext();
        ByteCodeCandidate candidate = new ByteCodeCandidate(null, call("string-length", str("abcd")), "hot");
        ByteCodeMonitor monitor = new ByteCodeMonitor();
        candidate.setByteCodeMonitor(monitor);
        candidate.setCountDown(2);
        assertTrue(candidate.effectiveBooleanValue(hot));
        assertTrue(candidate.effectiveBooleanValue(hot));
        assertEquals("4", candidate.evaluateItem(hot).getStringValue());
        assertEquals(Arrays.asList("4"), all(candidate.iterate(hot)));
        StringWriter w = new StringWriter();
        monitor.report(new PrintWriter(w));
        assertTrue(w.toString().contains("intCount=\"1\""), w.toString());
        assertTrue(w.toString().contains("bcCount=\"3\""));
        assertTrue(w.toString().contains("ebv=\"2\" eval=\"1\" iterate=\"1\" process=\"0\""));
    }

    @Test
    void reportHasOneEntryPerCandidate(@TempDir Path dir) throws Exception {
        XPathContext hot = hotContext();
        for (Expression body : new Expression[]{call("concat", str("a"), str("b")), count123()}) {
            ByteCodeCandidate candidate = new ByteCodeCandidate(null, body, "r");
            candidate.setByteCodeMonitor(config.obtainByteCodeMonitor());
            candidate.setCountDown(1);
            candidate.evaluateItem(hot);
            candidate.evaluateItem(hot);
        }
        File file = dir.resolve("report.xml").toFile();
        config.createByteCodeReport(file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size(), lines.toString());
        assertEquals("<stats unit='microseconds'>", lines.get(0));
        for (String line : lines.subList(1, 3)) {
            assertTrue(line.matches(" <exp text=\"SystemFunctionCall\" intCount=\"0\" .*bcCount=\"2\" .*eval=\"2\" .*module=\"\" line=\"-1\" />"), line);
        }
    }

    @Test
    void compiledValidatorAcceptsAndRejectsAsTheType() throws Exception {
        UserAtomicType type = new UserAtomicType(config);
        type.setTypeName(new StructuredQName("", "urn:t", "code"), config.getNamePool().allocateFingerprint("urn:t", "code"));
        type.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        ConversionRules rules = config.getConversionRules();
        EnumerationFacetSet enumeration = new EnumerationFacetSet(Arrays.asList("XYZ", "ABC", "AB1"));
        enumeration.fixup(BuiltInAtomicType.STRING, rules);
        type.addFacet(new LengthFacet("3"));
        type.addFacet(new PatternFacet("[A-Z]+"));
        type.addFacet(enumeration);
        AtomicTypeValidator validator = service.compileAtomicValidator(type, rules);
        assertNull(validator.validate("ABC"));
        for (String s : new String[]{"ABC", "XYZ", "ABCD", "AB1", "QQQ", ""}) {
            ValidationFailure compiled = validator.validate(s);
            ValidationFailure interpreted = type.validateContent(s, null, rules);
            assertEquals(interpreted == null ? null : interpreted.getMessage(), compiled == null ? null : compiled.getMessage(), s);
        }
        assertTrue(validator.validate("QQQ").getMessage().contains("enumeration"));
    }

    @Test
    void listingIsDisplayedOrWrittenToTheDebugDirectory(@TempDir Path dir) throws Exception {
        config.setConfigurationProperty(FEATURE + "displayByteCode", true);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            assertNotNull(config.makeCompilerService(50).compileToByteCode(count123(), "shown", 1));
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("class EE_shown_"), buffer.toString());
        config.setConfigurationProperty(FEATURE + "debugByteCode", true);
        config.setConfigurationProperty(FEATURE + "debugByteCodeDir", dir.toString());
        assertNotNull(config.makeCompilerService(50).compileToByteCode(count123(), "kept", 1));
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("EE_kept_"));
        assertTrue(Files.readString(files[0].toPath()).contains("evaluateItem(Lnet/sf/saxon/expr/XPathContext;)"));
    }
}
