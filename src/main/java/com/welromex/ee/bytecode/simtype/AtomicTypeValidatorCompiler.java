/*
 * Emits bytecode, through the current generator of a CompilerService, that checks the string in
 * argument 0 against a user atomic type and leaves either null or a ValidationFailure on the
 * operand stack. When the built-in base is xs:string, length, pattern, enumeration and assertion
 * facets are tested directly on the string. Any other base is first whitespace-normalized and
 * converted by a StringConverter, and each facet is then tested against the converted value. On
 * both paths a failing facet is left on the stack, and control jumps to a shared fail label that
 * wraps it in a ValidationFailure.
 */
package com.welromex.ee.bytecode.simtype;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.LengthRangeFacet;
import com.welromex.ee.schema.MaxLengthFacet;
import com.welromex.ee.schema.MinLengthFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserSimpleType;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.regex.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class compiles an atomic type of a schema that restricts a built-in atomic value. In the current implementation,
 * restriction of a list or union type is not compiled (which is allowed because a minimum base type of xs:string is specified.)
 * We assume the type is not namespace-sensitive; if it is, a CannotCompileException is thrown. A type restriction of
 * this kind consists of a "convert" function that takes a string and returns an atomic value; the conversion may fail
 * if the string supplied is not valid, or if it is valid but fails to satisfy any of the facets defined on the type.
 */


public class AtomicTypeValidatorCompiler {

    /**
     * The type whose built-in base and facet list decide every instruction emitted by
     * compileAtomicValidator.
     */
    private UserAtomicType type;

    /**
     * Create an AtomicTypeValidatorCompiler
     * @param type the schema type of the atomic value to be compiled
     */

    public AtomicTypeValidatorCompiler(UserAtomicType type) {
        this.type = type;
    }

    /**
     * Compile the function that returns a ValidationFailure or an AtomicValue.
     * @param compiler The compiler to use to convert the string to an atomic value
     * @param rules The ConversionRules in force
     */

    public void compileAtomicValidator(CompilerService compiler, ConversionRules rules) throws CannotCompileException {

        BuiltInAtomicType base = (BuiltInAtomicType)type.getBuiltInBaseType();
        // Namespace-sensitive bases are rejected before the generator is fetched, so no code has
        // been emitted when this exception is thrown.
        if (base.isNamespaceSensitive()) {
            throw new CannotCompileException("Cannot compile code for namespace-sensitive types", false);
        }
        Generator generator = compiler.getCurrentGenerator();
        com.welromex.ee.bytecode.util.GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // With an xs:string base the input needs no conversion, so facets are checked on the raw
        // argument, and patterns on a UnicodeString form of it.
        if (base.getFingerprint() == StandardNames.XS_STRING) {
            // we can optimize
            boolean needUnicode = false;
            boolean needLength = false;
            // This first pass only decides which derived values to compute once up front, so that
            // each facet test below can reuse a local instead of recomputing.
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthRangeFacet) {
                    needLength = true;
                } else if (f instanceof PatternFacet) {
                    needUnicode = true;
                }
            }
            int unicodeLoc = -1;
            int lengthLoc = -1;
            if (needUnicode) {
                // The UnicodeString is built only when a pattern facet exists, and every pattern
                // test reads it back from unicodeLoc.
                unicodeLoc = generator.newLocal(UnicodeString.class);
                generator.loadArg(0);
                generator.invokeStaticMethod(UnicodeString.class, "makeUnicodeString", CharSequence.class);
                generator.storeLocal(unicodeLoc);
            }
            if (needLength) {
                lengthLoc = generator.newLocal(int.class);
                // Reuses the UnicodeString's uLength when one was already built; otherwise
                // StringValue.getStringLength computes the length straight from the argument.
                if (needUnicode) {
                    generator.loadLocal(unicodeLoc);
                    generator.invokeInstanceMethod(UnicodeString.class, "uLength");
                    generator.storeLocal(lengthLoc);
                } else {
                    generator.loadArg(0);
                    generator.invokeStaticMethod(StringValue.class, "getStringLength", CharSequence.class);
                    generator.storeLocal(lengthLoc);
                }
            }

            // Every failed test in this branch jumps here with the failing facet on the stack, and
            // the code placed at this label consumes it.
            LabelInfo failLabel = methodInfo.newLabel("fail");
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthFacet) {
                    // The long bound is narrowed to int to compare with the int length local. For
                    // example, a bound of 3 with a length of 3 branches to lengthOK; any other
                    // length falls through, pushes the facet and jumps to fail.
                    int required = (int)((LengthFacet)f).toLong();
                    generator.loadLocal(lengthLoc);
                    generator.push(required);
                    LabelInfo ok = methodInfo.newLabel("lengthOK");
                    generator.ifICmp(Generator.EQ, ok.label());
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof MinLengthFacet) {
                    int required = (int)((MinLengthFacet)f).toLong();
                    generator.loadLocal(lengthLoc);
                    generator.push(required);
                    LabelInfo ok = methodInfo.newLabel("minLengthOK");
                    // The check passes when length is at least the bound, so a bound of 0 accepts
                    // the empty string.
                    generator.ifICmp(Generator.GE, ok.label());
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof MaxLengthFacet) {
                    int required = (int)((MaxLengthFacet)f).toLong();
                    generator.loadLocal(lengthLoc);
                    generator.push(required);
                    LabelInfo ok = methodInfo.newLabel("maxLengthOK");
                    // For example, maxLength 5 with "abcdef" gives 6 <= 5, which is false, so the
                    // facet is pushed and control jumps to fail.
                    generator.ifICmp(Generator.LE, ok.label());
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof PatternFacet) {
                    RegularExpression regex = ((PatternFacet)f).getRegularExpression();
                    // The regex is loaded first as the receiver of matches, followed by the
                    // UnicodeString argument.
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    generator.loadLocal(unicodeLoc);
                    generator.invokeInstanceMethod(RegularExpression.class, "matches", CharSequence.class);
                    LabelInfo ok = methodInfo.newLabel("patternOK");
                    generator.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof EnumerationFacetSet) {
                    // Generate code that does a binary search in an array of permitted values
                    List<String> values = ((EnumerationFacetSet)f).getStringValues();
                    String[] valueArray = values.toArray(new String[values.size()]);
                    // binarySearch is only meaningful on a sorted array, so sorting happens here
                    // at compile time and the generated code searches the sorted static copy.
                    Arrays.sort(valueArray);
                    ExpressionCompiler.allocateStatic(compiler, valueArray);
                    generator.loadArg(0);
                    generator.invokeInstanceMethod(CharSequence.class, "toString");
                    generator.invokeStaticMethod(Arrays.class, "binarySearch", Object[].class, Object.class);
                    LabelInfo ok = methodInfo.newLabel("enumOK");
                    // binarySearch returns an index >= 0 only on a hit. For example, with the
                    // sorted array {"a","b"}, "b" gives 1 and passes, while "c" gives -3 and
                    // fails.
                    generator.ifZCmp(Generator.GE, ok.label());
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    // The facet is pushed first as the receiver of testAtomicValue, then the input
                    // wrapped as a StringValue, then the conversion rules.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.loadArg(0);
                    generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    generator.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue",
                                                         AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = methodInfo.newLabel("assertOK");
                    generator.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else {
                    // Any facet kind not handled above stops compilation, with the facet's name as
                    // the reason.
                    throw new CannotCompileException(f.getName(), false);
                }
            }

            LabelInfo exit = methodInfo.newLabel("exit");
            // The success path leaves null as the result and jumps past the code that builds the
            // failure.
            generator.pushNull();
            generator.goTo(exit);
            methodInfo.placeLabel(failLabel);
            // At fail the stack holds the facet. After makeStringValue it holds facet and value; a
            // swap gives value and facet; pushing the type and swapping again gives value, type,
            // facet, which is the argument order of makeValidationFailure.
            generator.loadArg(0);
            generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            generator.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            generator.swap();
            generator.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure",
                                         AtomicSequence.class, SimpleType.class, Facet.class);
            methodInfo.placeLabel(exit);


        } else {

            // base type is not xs:string: convert the string value to an atomic value in line and test each facet against it.

            LabelInfo failLabel = methodInfo.newLabel("fail");

            // Perform any whitespace normalization as an explicit step.

            int action = type.getWhitespaceAction();
            // The normalized string overwrites argument 0, so the conversion and the pattern tests
            // below both see it; any other action value leaves the argument as it is.
            if (action == Whitespace.COLLAPSE) {
                generator.loadArg(0);
                generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
                generator.storeArg(0);
            } else if (action == Whitespace.TRIM) {
                generator.loadArg(0);
                generator.invokeStaticMethod(Whitespace.class, "trim", CharSequence.class);
                generator.storeArg(0);
            } else if (action == Whitespace.REPLACE) {
                generator.loadArg(0);
                generator.invokeStaticMethod(Whitespace.class, "normalizeWhitespace", CharSequence.class);
                generator.storeArg(0);
            }

            int atomicLoc = generator.newLocal(AtomicValue.class);

            BuiltInAtomicType builtInBase = (BuiltInAtomicType)type.getBuiltInBaseType();
            // The xs:string-to-base converter is looked up once at compile time and embedded as a
            // static value for the generated code to call.
            StringConverter converter = (StringConverter)rules.getConverter(BuiltInAtomicType.STRING, builtInBase);
            ExpressionCompiler.allocateStatic(compiler, converter);
            generator.loadArg(0);
            generator.invokeInstanceMethod(StringConverter.class,
                               "convertString", CharSequence.class);
            // The dup keeps one copy of the conversion result alive past the instance test. If
            // that copy is a ValidationFailure it becomes the result at failBasic; otherwise it is
            // cast and stored as the atomic value.
            generator.dup();
            LabelInfo failBasic = methodInfo.newLabel("failBasic");
            generator.ifInstance(ValidationFailure.class, failBasic);
            generator.checkClass(AtomicValue.class);
            generator.storeLocal(atomicLoc);

            for (Facet f : type.getExtendedFacetList()) {

                // In this branch patterns match the normalized lexical string in argument 0, not
                // the converted value.
                if (f instanceof PatternFacet) {
                    RegularExpression regex = ((PatternFacet)f).getRegularExpression();
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    generator.loadArg(0);
                    generator.invokeInstanceMethod(RegularExpression.class, "matches", CharSequence.class);
                    LabelInfo ok = methodInfo.newLabel("patternOK");
                    generator.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.loadLocal(atomicLoc);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    generator.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue",
                                                         AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = methodInfo.newLabel("valueOK");
                    generator.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);
                } else {
                    // Every other facet kind is tested on the converted value through the general
                    // Facet.testAtomicValue, so no facet type makes this branch throw.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.loadLocal(atomicLoc);
                    generator.invokeInstanceMethod(Facet.class, "testAtomicValue", AtomicValue.class);
                    LabelInfo ok = methodInfo.newLabel("valueOK");
                    generator.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    generator.goTo(failLabel);
                    methodInfo.placeLabel(ok);

                }

            }

            LabelInfo exit = methodInfo.newLabel("exit");
            generator.pushNull();
            generator.goTo(exit);

            // A failed conversion returns its own ValidationFailure directly, without wrapping it
            // with any facet.
            methodInfo.placeLabel(failBasic);
            generator.checkClass(ValidationFailure.class);
            generator.goTo(exit);

            methodInfo.placeLabel(failLabel);
            // The stack is reordered as in the xs:string branch, but the failure reports the
            // converted atomic value rather than the input string.
            generator.loadLocal(atomicLoc);
            generator.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            generator.swap();
            generator.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure",
                                         AtomicSequence.class, SimpleType.class, Facet.class);

            methodInfo.placeLabel(exit);
        }

    }



}
