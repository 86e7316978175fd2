/*
 * Checks that expressions compiled to byte code by the compiler service give the same results and
 * errors as the interpreted trees they came from. The tests cover item, iterator, push and boolean
 * modes, and also refused kinds, queued helper methods, hot-spot compilation counted by a monitor,
 * compiled atomic-type validators and listing output. Each test builds expressions with the small
 * static factories. It compares compiled against interpreted evaluation through agree or outcome,
 * using one shared configuration, service and dynamic context.
 */
package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.ExpressionCompilerMap;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.optim.OptimizerEE;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.MaxLengthFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

class CompilerServiceTest {

    /**
     * Prefix of the configuration property names used below, such as generateByteCode and
     * displayByteCode; the full name is this prefix plus the feature word.
     */
    static final String FEATURE = "http://saxon.sf.net/feature/";

    /**
     * JUnit 5 makes a new instance for each test method, so the configuration, service and context
     * below start fresh in every test, and property changes do not leak between tests.
     */
    final EnterpriseConfiguration config = new EnterpriseConfiguration();
    final CompilerService service = config.makeCompilerService(50);
    /**
     * Dynamic context on a controller of the same configuration; tests set its receiver and its
     * current iterator, and those settings stay for the rest of that test.
     */
    final XPathContext context = new XPathContextMajor(new Controller(config));

    /**
     * Builds a call on a system function by local name, so call("count", x) stands for count(x).
     */
    static Expression call(String name, Expression... args) {
        return SystemFunction.makeCall(name, null, args);
    }

    static Literal str(String s) {
        return Literal.makeLiteral(StringValue.makeStringValue(s));
    }

    /**
     * count((1, 2, 3)), whose value is 3; used wherever a plain expression that is known to
     * compile is needed.
     */
    static Expression count123() {
        return call("count", lit(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2), Int64Value.makeIntegerValue(3)));
    }

    /**
     * Pulls items until next() returns null and keeps their string values in order; an empty
     * iterator gives an empty list.
     */
    static List<String> all(SequenceIterator it) throws XPathException {
        List<String> out = new ArrayList<>();
        for (Item i = it.next(); i != null; i = it.next()) {
            out.add(i.getStringValue());
        }
        return out;
    }

    /**
     * Runs the expression in push mode into a receiver that records each item's string value;
     * every call replaces the context's receiver.
     */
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
        // The mask 1 | 2 | 4 asks for the item, iterator and push modes; a null result means the
        // service refused the expression.
        CompiledExpression c = service.compileToByteCode(exp, "try", 1 | 2 | 4);
        assertNotNull(c, exp.toShortString());
        Item item = c.evaluateItem(context);
        assertEquals(expected[0], item.getStringValue());
        // The interpreted item must match as well, not only the expected string.
        assertEquals(exp.evaluateItem(context).getStringValue(), item.getStringValue());
        assertEquals(Arrays.asList(expected), all(c.iterate(context)));
        assertEquals(all(exp.iterate(context)), all(c.iterate(context)));
        assertEquals(pushed(exp), pushed(c));
        // Only single-item results are tried in boolean mode.
        if (expected.length == 1) {
            CompiledExpression b = service.compileToByteCode(exp, "try", 32);
            assertEquals(exp.effectiveBooleanValue(context), b.effectiveBooleanValue(context));
            // An expression compiled with mask 32 must still answer evaluateItem with the same
            // item.
            assertEquals(expected[0], b.evaluateItem(context).getStringValue());
        }
        return item;
    }

    @Test
    void compiledExpressionsGiveWhatInterpretationGives() throws Exception {
        // string-length("abcd") gives 4 in every mode.
        agree(call("string-length", str("abcd")), "4");
        agree(call("concat", str("a"), str("b")), "ab");
        agree(count123(), "3");
        // exists(()) gives false, so the boolean mode must also yield false.
        agree(call("exists", Literal.makeEmptySequence()), "false");
        // Converts the strings "1" and "2" to xs:integer; allocateConverter must run before the
        // converter is evaluated.
        AtomicSequenceConverter asc = new AtomicSequenceConverter(
                lit(StringValue.makeStringValue("1"), StringValue.makeStringValue("2")), BuiltInAtomicType.INTEGER);
        asc.allocateConverter(config, true);
        // The compiled result must carry the integer type, not only the string "1".
        assertTrue(agree(asc, "1", "2") instanceof IntegerValue);
    }

    /**
     * Lets outcome take a lambda for any mode even though the modes throw checked exceptions.
     */
    interface Run {
        Object run() throws Exception;
    }

    /** The string values of a result (an item, an iterator, a list or a boolean), or "!" and the error message. */
    static String outcome(Run r) throws Exception {
        // A dynamic error becomes "!" plus its message, so errors from both sides compare as
        // strings; other exceptions propagate and fail the test. An iterator gives its list text,
        // such as "[4]", and a boolean gives "true" or "false".
        try {
            Object v = r.run();
            return v instanceof SequenceIterator ? all((SequenceIterator) v).toString() : v instanceof Item ? ((Item) v).getStringValue() : String.valueOf(v);
        } catch (XPathException e) {
            return "!" + e.getMessage();
        }
    }

    /** A literal of items, integers (Integer), doubles (Double) and decimals (String). */
    static Literal lit(Object... v) {
        List<Item> items = new ArrayList<>();
        for (Object o : v) {
            // An Integer becomes an integer value, a Double a double, and a String a decimal, so
            // lit("1.25") is the decimal 1.25; any other type fails the String cast.
            items.add(o instanceof Item ? (Item) o : o instanceof Integer ? Int64Value.makeIntegerValue((Integer) o)
                    : o instanceof Double ? new DoubleValue((Double) o) : new BigDecimalValue(new BigDecimal((String) o)));
        }
        return Literal.makeLiteral(SequenceExtent.makeSequenceExtent(items));
    }

    @Test
    void functionCallsRunTheirOwnCodeAndGiveWhatInterpretationGives() throws Exception {
        // Builds a one-element tree whose element has prefix p, namespace urn:x and local name a;
        // the system id gives base-uri something to report.
        LinkedTreeBuilder builder = new LinkedTreeBuilder(config.makePipelineConfiguration());
        builder.startElement(new FingerprintedQName("p", "urn:x", "a"), null, null, 0);
        builder.endElement();
        NodeInfo doc = builder.getTreeInfo().getRootNode();
        doc.setSystemId("file:/d.xml");
        // The literal holds the element itself, the first child of the document node.
        Literal a = lit(doc.iterateAxis(AxisInfo.CHILD).next());
        Literal dt = lit(DateTimeValue.fromJavaInstant(1600000000L, 500000000));
        // Focus with no item at position 2, with last() reported as 5, so position() and last()
        // give 2 and 5.
        ManualIterator focus = new ManualIterator(null, 2);
        focus.setLastPositionFinder(() -> 5);
        context.setCurrentIterator(focus);
        // Several calls are expected to fail, such as matches with the bad regex "(" and max over
        // an integer and a string, so the error messages must also agree. Rounding cases follow
        // the standard: substring("12345", 1.5, 2.6) starts at 2 with length 3 and gives "234",
        // round(-2.5) gives -2, round-half-to-even(2.5) gives 2, and translate("abcab", "abc",
        // "B") gives "BB".
        Expression[] calls = {call("contains", str("abc"), str("bc")), call("starts-with", str("abc"), str("b")),
            call("substring-before", str("a=b"), str("=")), call("substring-after", str("a=b=c"), str("=")),
            call("upper-case", str("aB")), call("lower-case", Literal.makeEmptySequence()),
            call("normalize-space", str(" a \t b ")), call("translate", str("abcab"), str("abc"), str("B")),
            call("substring", str("12345"), lit(1.5), lit(2.6)), call("substring", str("12345"), lit(-1)),
            call("string-join", lit(StringValue.makeStringValue("a"), StringValue.makeStringValue("b")), str("-")),
            call("matches", str("abc"), str("^a.c$")), call("matches", str("a"), str("(")),
            call("round", lit(-2.5)), call("round", lit("1.25"), lit(1)), call("round-half-to-even", lit(2.5)),
            call("floor", lit(7)), call("ceiling", lit("-1.5")), call("number", str("12")), call("number", str("x")),
            call("sum", lit(1, 2, 3)), call("sum", lit(1, "0.5", new UntypedAtomicValue("2"))), call("sum", lit()),
            call("min", lit(3, 1, 2)), call("max", lit(StringValue.makeStringValue("a"), StringValue.makeStringValue("c"))),
            call("max", lit(1, StringValue.makeStringValue("a"))), call("position"), call("last"),
            call("name", a), call("local-name", a), call("namespace-uri", a), call("node-name", a), call("root", a),
            call("generate-id", a), call("base-uri", a), call("QName", str("urn:x"), str("p:q")), call("QName", str(""), str("p:q")),
            // the stand-in has no xs:date or xs:time values: their lexical forms stand in
            call("dateTime", str("2020-01-02"), str("10:30:00+01:00")), call("year-from-dateTime", dt), call("seconds-from-dateTime", dt)};
        // The private field code holds the object whose generated class is inspected below.
        Field code = CompiledExpression.class.getDeclaredField("code");
        code.setAccessible(true);
        for (Expression e : calls) {
            String name = ((SystemFunctionCall) e).getFunctionName().getLocalPart();
            // The same call is compiled twice, once for the item, iterator and push modes and once
            // for the boolean mode.
            CompiledExpression c = service.compileToByteCode(e, "fn", 1 | 2 | 4);
            CompiledExpression b = service.compileToByteCode(e, "fn", 32);
            // The function name is the assertion message, so a failure names the call that
            // diverged.
            assertEquals(outcome(() -> e.evaluateItem(context)), outcome(() -> c.evaluateItem(context)), name);
            assertEquals(outcome(() -> e.iterate(context)), outcome(() -> c.iterate(context)), name);
            assertEquals(outcome(() -> pushed(e)), outcome(() -> pushed(c)), name);
            assertEquals(outcome(() -> e.effectiveBooleanValue(context)), outcome(() -> b.effectiveBooleanValue(context)), name);
            for (CompiledExpression x : new CompiledExpression[]{c, b}) {
                // getFields lists public fields, including inherited ones; if any has the type
                // SystemFunctionCall, the generated code holds the original call and could
                // evaluate through it instead of its own code.
                for (Field f : code.get(x).getClass().getFields()) {
                    assertNotEquals(SystemFunctionCall.class, f.getType(), name + " calls the interpreter back");
                }
            }
        }
    }

    Expression toInteger(Expression e) {
        // Converter to xs:integer; allocateConverter is needed before evaluation, as in the first
        // test.
        AtomicSequenceConverter asc = new AtomicSequenceConverter(e, BuiltInAtomicType.INTEGER);
        asc.allocateConverter(config, true);
        return asc;
    }

    @Test
    void conversionWantedAsStringIsApplied() throws Exception {
        // "012" converts to 12, giving "<12>"; " 7 " converts to 7 after whitespace is trimmed,
        // whose string length is 1; "abc" cannot convert and must raise the same error in both.
        Expression[] exps = {call("concat", str("<"), toInteger(str("012")), str(">")),
            call("string-length", toInteger(str(" 7 "))), call("concat", str("<"), toInteger(str("abc")), str(">"))};
        String[] expected = {"<12>", "1", "!Cannot convert string \"abc\" to xs:integer"};
        for (int i = 0; i < exps.length; i++) {
            Expression e = exps[i];
            // Only the item mode is compiled here.
            CompiledExpression c = service.compileToByteCode(e, "asc", 1);
            assertEquals(expected[i], outcome(() -> c.evaluateItem(context)));
            assertEquals(expected[i], outcome(() -> e.evaluateItem(context)));
        }
    }

    @Test
    void kindWithNoCompilerIsRefused() throws Exception {
        // The context item expression has no entry in the compiler map.
        Expression e = new ContextItemExpression();
        assertThrows(CannotCompileException.class, () -> ExpressionCompilerMap.getExpressionCompiler(e, service));
        // Compiling count(.) fails inside the argument, and the service returns null instead of
        // throwing.
        assertNull(service.compileToByteCode(call("count", e), "refused", 1));
        // After a refusal no method list or class is left pending: the method list is empty and
        // the class stack is empty, so getCurrentClass throws.
        assertTrue(service.getCurrentMethods().isEmpty());
        assertThrows(EmptyStackException.class, () -> service.getCurrentClass());
        // The service still compiles the next expression normally.
        assertNotNull(service.compileToByteCode(count123(), "after", 1));
    }

    /** The names of the methods that the generated class of a compiled expression declares, beyond its modes. */
    static Set<String> helpers(CompiledExpression c) throws Exception {
        Field code = CompiledExpression.class.getDeclaredField("code");
        code.setAccessible(true);
        Set<String> names = new TreeSet<>();
        // getDeclaredMethods lists only the methods of the generated class itself, not inherited
        // ones.
        for (java.lang.reflect.Method m : code.get(c).getClass().getDeclaredMethods()) {
            names.add(m.getName());
        }
        // The mode methods are dropped so only the extra methods remain.
        names.removeAll(Arrays.asList("evaluateItem", "iterate"));
        return names;
    }

    @Test
    void helperMethodsGoOnlyIntoTheClassBeingBuilt() throws Exception {
        // Generates a public no-argument void method named h followed by the literal's string, so
        // str("1") gives h1.
        ExpressionCompiler helper = new ExpressionCompiler() {
            public void generateMethod(CompilerService compiler, Expression exp, ClassVisitor cv) {
                String name = ((StringValue) ((Literal) exp).getValue()).getStringValue();
                Generator ga = new Generator(Opcodes.ACC_PUBLIC, Method.getMethod("void h" + name + " ()"), false, cv);
                ga.returnValue();
                ga.endMethod();
            }
        };
        // Both helpers are queued before any class is being built.
        service.addNewMethod(helper, str("1"));
        service.addNewMethod(helper, str("2"));
        // Queued helpers all go into the next class built; the class after that gets none, so the
        // queue is emptied by each build.
        assertEquals(Set.of("h1", "h2"), helpers(service.compileToByteCode(count123(), "first", 1)));
        assertEquals(Set.of(), helpers(service.compileToByteCode(count123(), "second", 1)));
    }

    /** A context whose configuration hands out the licensed optimizer, constructed directly (behind the check). */
    XPathContext hotContext() {
        // The overridden obtainOptimizer hands out the enterprise optimizer, and generateByteCode
        // is switched on for this configuration only.
        Configuration hot = new Configuration() {
            public Optimizer obtainOptimizer() {
                return new OptimizerEE(this);
            }
        };
        hot.setConfigurationProperty(FEATURE + "generateByteCode", true);
        Executable exec = new Executable(config);
        // The executable carries the shared service, so compilation triggered through this context
        // uses it.
        exec.setCompilerService(service);
        return new XPathContextMajor(new Controller(hot, exec));
    }

    @Test
    void hotSpotIsInterpretedUntilCountDownThenCompiled() throws Exception {
        XPathContext hot = hotContext();
        ByteCodeCandidate candidate = new ByteCodeCandidate(null, call("string-length", str("abcd")), "hot");
        ByteCodeMonitor monitor = new ByteCodeMonitor();
        candidate.setByteCodeMonitor(monitor);
        // With a count-down of 2, the candidate interprets once and then switches to compiled
        // code, as the report figures below show.
        candidate.setCountDown(2);
        assertTrue(candidate.effectiveBooleanValue(hot));
        assertTrue(candidate.effectiveBooleanValue(hot));
        assertEquals("4", candidate.evaluateItem(hot).getStringValue());
        assertEquals(Arrays.asList("4"), all(candidate.iterate(hot)));
        StringWriter w = new StringWriter();
        monitor.report(new PrintWriter(w));
        // Of four calls, one was interpreted and three ran compiled code. The ebv, eval, iterate
        // and process figures count calls by mode, interpreted and compiled together: two, one,
        // one and none.
        assertTrue(w.toString().contains("intCount=\"1\""), w.toString());
        assertTrue(w.toString().contains("bcCount=\"3\""));
        assertTrue(w.toString().contains("ebv=\"2\" eval=\"1\" iterate=\"1\" process=\"0\""));
    }

    @Test
    void reportHasOneEntryPerCandidate(@TempDir Path dir) throws Exception {
        XPathContext hot = hotContext();
        for (Expression body : new Expression[]{call("concat", str("a"), str("b")), count123()}) {
            ByteCodeCandidate candidate = new ByteCodeCandidate(null, body, "r");
            // Both candidates share the configuration's monitor, so one report covers both.
            candidate.setByteCodeMonitor(config.obtainByteCodeMonitor());
            // A count-down of 1 compiles before the first call, so both evaluations run compiled
            // code.
            candidate.setCountDown(1);
            candidate.evaluateItem(hot);
            candidate.evaluateItem(hot);
        }
        File file = dir.resolve("report.xml").toFile();
        config.createByteCodeReport(file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        // The report has a header line, one line for each of the two candidates and one more line.
        assertEquals(4, lines.size(), lines.toString());
        assertEquals("<stats unit='microseconds'>", lines.get(0));
        for (String line : lines.subList(1, 3)) {
            // Both lines show no interpreted call and two compiled item evaluations. The module is
            // empty and the line is -1 because the expressions carry no location.
            assertTrue(line.matches(" <exp text=\"SystemFunctionCall\" intCount=\"0\" .*bcCount=\"2\" .*eval=\"2\" .*module=\"\" line=\"-1\" />"), line);
        }
    }

    @Test
    void compiledValidatorAcceptsAndRejectsAsTheType() throws Exception {
        // A restriction of xs:string named code in namespace urn:t, with length 3, pattern [A-Z]+
        // and the enumeration XYZ, ABC, AB1.
        UserAtomicType type = new UserAtomicType(config);
        type.setTypeName(new StructuredQName("", "urn:t", "code"), config.getNamePool().allocateFingerprint("urn:t", "code"));
        type.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        ConversionRules rules = config.getConversionRules();
        EnumerationFacetSet enumeration = new EnumerationFacetSet(Arrays.asList("XYZ", "ABC", "AB1"));
        // The enumeration values are fixed up against xs:string before the facet is added.
        enumeration.fixup(BuiltInAtomicType.STRING, rules);
        type.addFacet(new LengthFacet("3"));
        type.addFacet(new PatternFacet("[A-Z]+"));
        type.addFacet(enumeration);
        AtomicTypeValidator validator = service.compileAtomicValidator(type, rules);
        assertNull(validator.validate("ABC"));
        // ABC and XYZ pass; ABCD and "" fail the length; AB1 fails the pattern; QQQ fails only the
        // enumeration. Each failure message must match the interpreted one.
        for (String s : new String[]{"ABC", "XYZ", "ABCD", "AB1", "QQQ", ""}) {
            ValidationFailure compiled = validator.validate(s);
            ValidationFailure interpreted = type.validateContent(s, null, rules);
            assertEquals(interpreted == null ? null : interpreted.getMessage(), compiled == null ? null : compiled.getMessage(), s);
        }
        // QQQ passes both length and pattern, so its failure must come from the enumeration facet.
        assertTrue(validator.validate("QQQ").getMessage().contains("enumeration"));
    }

    @Test
    void validatorOfTypeDerivedFromStringSubtypeAcceptsAndRejectsAsTheType() throws Exception {
        UserAtomicType type = new UserAtomicType(config);
        type.setTypeName(new StructuredQName("", "urn:t", "short"), config.getNamePool().allocateFingerprint("urn:t", "short"));
        // The base type is xs:NCName, so its lexical rules and whitespace handling are inherited.
        type.setBaseTypeReference(new TypeReference(BuiltInAtomicType.NCNAME.getFingerprint(), config, null));
        type.addFacet(new MaxLengthFacet("3"));
        ConversionRules rules = config.getConversionRules();
        AtomicTypeValidator validator = service.compileAtomicValidator(type, rules);
        // " ab " is accepted because the inherited whitespace collapse removes the spaces before
        // maxLength 3 is checked.
        assertNull(validator.validate(" ab "));
        // "a b" is not an NCName, "abcd" is longer than 3, and "1a" starts with a digit.
        for (String s : new String[]{"a b", "abcd", "1a"}) {
            assertEquals(type.validateContent(s, null, rules).getMessage(), validator.validate(s).getMessage(), s);
        }
    }

    @Test
    void listingIsDisplayedOrWrittenToTheDebugDirectory(@TempDir Path dir) throws Exception {
        config.setConfigurationProperty(FEATURE + "displayByteCode", true);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is replaced to capture the listing and restored in the finally block, even if
        // compiling throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            assertNotNull(config.makeCompilerService(50).compileToByteCode(count123(), "shown", 1));
        } finally {
            System.setOut(out);
        }
        // The displayed class name begins with EE_ and the name passed to the compiler.
        assertTrue(buffer.toString().contains("class EE_shown_"), buffer.toString());
        config.setConfigurationProperty(FEATURE + "debugByteCode", true);
        // The temporary directory starts empty, so the single compile below must leave exactly one
        // file.
        config.setConfigurationProperty(FEATURE + "debugByteCodeDir", dir.toString());
        assertNotNull(config.makeCompilerService(50).compileToByteCode(count123(), "kept", 1));
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("EE_kept_"));
        // The written listing names the evaluateItem method by its descriptor.
        assertTrue(Files.readString(files[0].toPath()).contains("evaluateItem(Lnet/sf/saxon/expr/XPathContext;)"));
    }
}
