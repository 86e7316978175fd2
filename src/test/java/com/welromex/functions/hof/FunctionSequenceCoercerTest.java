/*
 * Tests the configuration's function coercer, which wraps a function item so its calls convert
 * arguments and results to a required function type. makeFunctionSequenceCoercer takes a literal
 * function expression; evaluating it yields the coerced function item, which is then called
 * directly with the shared dynamic context. The first test covers numeric promotion, untypedAtomic
 * conversion, rejection of a string argument and an arity mismatch. The second covers promotion of
 * xs:anyURI to xs:string.
 */
package com.welromex.functions.hof;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.*;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.*;

class FunctionSequenceCoercerTest {

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final XPathContext context = new XPathContextMajor(new Controller(config));

    @Test
    void coercesArgumentsResultAndArity() throws XPathException {
        SpecificFunctionType doubleToInteger = new SpecificFunctionType(new SequenceType[]{
                SequenceType.makeSequenceType(BuiltInAtomicType.DOUBLE, StaticProperty.EXACTLY_ONE)}, SequenceType.SINGLE_INTEGER);
        // twice returns untypedAtomic text of the doubled value truncated to a long, so the
        // coercer must convert the result to the declared integer return type.
        Function twice = new CallableFunction(1, (c, a) -> new UntypedAtomicValue(
                String.valueOf((long) (((DoubleValue) a[0].head()).getDoubleValue() * 2))), null);
        Function coerced = (Function) config.makeFunctionSequenceCoercer(doubleToInteger, Literal.makeLiteral(twice),
                new RoleDiagnostic()).iterate(context).next();
        // 21 is promoted to double 21.0, doubled to 42.0, returned as untyped "42" and converted
        // to the integer 42.
        assertEquals(42, ((Int64Value) coerced.call(context, new Sequence[]{new Int64Value(21)}).head()).longValue());
        // Untyped "2.5" is converted to double 2.5, doubled to 5.0, returned as "5" and converted
        // to 5.
        assertEquals(5, ((Int64Value) coerced.call(context, new Sequence[]{new UntypedAtomicValue("2.5")}).head()).longValue());
        // A string is neither promoted nor converted to double, so the argument fails the required
        // type.
        assertEquals("The value does not match the required type of the function", assertThrows(XPathException.class,
                () -> coerced.call(context, new Sequence[]{new StringValue("x")})).getMessage());
        Function pair = new CallableFunction(2, (c, a) -> a[0], null);
        // The arity mismatch is caught when the coercer expression is evaluated, before any call,
        // which is why iterate itself throws.
        assertEquals("The supplied value is not a function of arity 1", assertThrows(XPathException.class, () -> config.makeFunctionSequenceCoercer(
                doubleToInteger, Literal.makeLiteral(pair), new RoleDiagnostic()).iterate(context)).getMessage());
    }

    @Test
    void anyUriIsPromotedToString() throws XPathException {
        SpecificFunctionType stringToInteger = new SpecificFunctionType(new SequenceType[]{
                SequenceType.makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE)}, SequenceType.SINGLE_INTEGER);
        Function length = XPath31FunctionSet.getInstance().getFunctionItem(new SymbolicName.F(
                new StructuredQName("fn", NamespaceConstant.FN, "string-length"), 1), new IndependentContext(config));
        Function coerced = (Function) config.makeFunctionSequenceCoercer(stringToInteger, Literal.makeLiteral(length),
                new RoleDiagnostic()).iterate(context).next();
        // The anyURI argument is promoted to string before fn:string-length runs, and "a:b/c" has
        // 5 characters.
        assertEquals(5, ((Int64Value) coerced.call(context, new Sequence[]{new AnyURIValue("a:b/c")}).head()).longValue());
    }
}
