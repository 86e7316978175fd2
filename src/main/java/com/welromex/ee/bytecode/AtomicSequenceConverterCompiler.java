/*
 * Generates bytecode that evaluates an AtomicSequenceConverter, applying its Converter to the
 * operand in three forms: a single item, a primitive string, or an iterator. Each compile method
 * first emits the operand's code through the CompilerService, then emits conversion code on the
 * operand stack. It uses labels from the current GeneratedMethodInfo to route an empty operand
 * around the conversion. In compileToPrimitive, prepareForEmptiness and postpareForEmptiness must
 * wrap the same operand compilation with the same handleEmpty label: the first redirects the
 * operand's empty case to that label, and the second places it and pushes the caller's empty
 * result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

/**
 * Compiler to generate bytecode for an AtomicSequenceConverter, which converts
 * each item of an atomic sequence using a given Converter
 */
public class AtomicSequenceConverterCompiler extends ToIteratorCompiler {

    /**
     * Leaves on the stack either the converted atomic item or null when the operand is empty.
     */
    public void compileToItem(CompilerService compiler, Expression exp)
    throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter)exp).
                getBaseExpression();
        Converter converter = ((AtomicSequenceConverter)exp).getConverter();
        // The converter decides which code is emitted and is itself embedded for the general case,
        // so a missing one stops compilation here.
        if (converter == null) {
            throw new NullPointerException();
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
        visitLineNumber(compiler, ga, exp);
        // The empty-operand branch jumps to end, which is placed after the conversion, so both
        // paths reach it with exactly one value on the stack.
        LabelInfo end = methodInfo.newLabel("endASC");
        // stack: ...;
        compiler.compileToItem(operand);
        // stack: ...; Item or null

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");

        // Only an operand that may be empty needs the null test; a singleton operand's item goes
        // straight to conversion.
        if (Cardinality.allowsZero(operand.getCardinality())) {
			// The item is duplicated so the null test consumes the copy; on null the original is
			// popped and a null pushed, matching the stack depth of the converted path at end.
			LabelInfo notNull = methodInfo.newLabel("notNullASC");
			// stack: ...; Item or null
			ga.dup();
			// stack: ...; Item or null; Item or null
			ga.ifNonNull(notNull.label());
			// stack: ...; Item or null - i.e. null
			ga.pop();
			// stack: ...;
			ga.pushNull();
			// stack: ...; null
			ga.goTo(end);

			methodInfo.placeLabel(notNull);
		}


        // stack: ...; Item
        if (converter instanceof Converter.ToStringConverter) {
            // For a string conversion the item's string value is wrapped as a StringValue
            // directly, without calling the converter.
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        } else {
            // The converter is pushed and swapped below the item so it becomes the receiver of
            // convert. The cast is needed because the operand was compiled as an Item while
            // convert takes an AtomicValue. asAtomic then turns the ConversionResult into the
            // value.
            allocateStatic(compiler, converter); // B
            ga.swap(); // C B
            ga.checkClass(AtomicValue.class); // C B
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class); // R
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            // Atomic item
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Example: an xs:integer operand known to fit an int, converted to string for a String target,
     * is compiled as an int and passed to Integer.toString, so no item is built.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression exp, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        // Only String and CharSequence targets of a conversion to string get specialised code, which
        // takes the operand's own string. Any other target or conversion takes the converted item.
        if (requiredClass != String.class && requiredClass != CharSequence.class
                || !(((AtomicSequenceConverter) exp).getConverter() instanceof Converter.ToStringConverter)) {
            super.compileToPrimitive(compiler, exp, requiredClass, onEmpty);
        } else {
            compiler.getConfiguration().getTypeHierarchy();
            Expression operand = ((AtomicSequenceConverter)exp).getBaseExpression();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
            visitLineNumber(compiler, ga, exp);
            int opType = operand.getItemType().getPrimitiveType();
            // Keeps the caller's empty policy, because onEmpty may be replaced below by a jump to
            // handleEmpty.
            final OnEmpty operandOnEmpty = onEmpty;
            // When the caller already asks for UnwindAndJump, the operand jumps straight to the
            // caller's label, so no local empty handling is added.
            boolean needToHandleEmpty = Cardinality.allowsZero(operand.getCardinality()) &&
                    !(operandOnEmpty instanceof OnEmpty.UnwindAndJump);
            LabelInfo handleEmpty = needToHandleEmpty ? methodInfo.newLabel("handleEmpty") : null;
            // Numeric operands are compiled to the narrowest primitive that holds them and
            // formatted by the matching static method. An integer outside long range matches none
            // of these tests and takes the item path at the end.
            if (opType == StandardNames.XS_INTEGER && compiler.isInRangeForInt(operand)) {
                onEmpty = prepareForEmptiness(onEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, int.class, onEmpty);
                ga.invokeStaticMethod(Integer.class, "toString", int.class);
                postpareForEmptiness(operandOnEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);

            } else if (opType == StandardNames.XS_INTEGER && compiler.isInRangeForLong(operand)) {
                onEmpty = prepareForEmptiness(onEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, long.class, onEmpty);
                ga.invokeStaticMethod(Long.class, "toString", long.class);
                postpareForEmptiness(operandOnEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);

            } else if (opType == StandardNames.XS_DOUBLE) {
                onEmpty = prepareForEmptiness(onEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, double.class, onEmpty);
                ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
                postpareForEmptiness(operandOnEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);

            } else if (opType == StandardNames.XS_FLOAT) {
                onEmpty = prepareForEmptiness(onEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, float.class, onEmpty);
                ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
                postpareForEmptiness(operandOnEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);

            } else if (opType == StandardNames.XS_STRING || opType == StandardNames.XS_UNTYPED_ATOMIC) {
                // general case
                compiler.compileToPrimitive(operand, requiredClass, onEmpty);
            } else {
                // Any other primitive type is evaluated as an item, and its string value is the
                // result.
                LabelInfo end = methodInfo.newLabel("endASC");
                compiler.compileToItem(operand);
                // stack: ...; Item or null
                visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");

                // For a null item, handleEmptyStringResult receives the caller's onEmpty and the
                // end label to produce the empty result.
                if (Cardinality.allowsZero(operand.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("notNullASC");
                    // stack: ...; Item or null
                    ga.dup();
                    // stack: ...; Item or null; Item or null
                    ga.ifNonNull(notNull.label());
                    // stack: ...; Item or null - i.e. null
                    handleEmptyStringResult(onEmpty, ga, methodInfo, end);

                    methodInfo.placeLabel(notNull);
                }
                // stack: ...; Item
                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                // getStringValueCS yields a CharSequence, so only a String target needs the extra
                // toString call.
                if (requiredClass == String.class) {
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                methodInfo.placeLabel(end);
            }
        }
    }

    /**
     * Returns a policy that makes the operand's code jump to handleEmpty when it finds no value,
     * or the unchanged policy when no local handling is needed.
     */
    private OnEmpty prepareForEmptiness(OnEmpty oe, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if (needToHandleEmpty) {
            oe = new OnEmpty.UnwindAndJump(handleEmpty);
        }
        return oe;
    }

    /**
     * Runs with the formatted string on the stack. The normal path jumps over the handler to exit.
     * The handler, reached by the operand's empty jump, pushes an empty string or null according
     * to the caller's policy, so both paths meet at exit with one value. Any other policy raises
     * an AssertionError during generation.
     */
    private void postpareForEmptiness(OnEmpty onEmpty, Generator ga, GeneratedMethodInfo methodInfo, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        // stack: ...; stringValue
        if (needToHandleEmpty) {
            LabelInfo exit = methodInfo.newLabel("exit");
            ga.goTo(exit);

            methodInfo.placeLabel(handleEmpty);
            if (onEmpty instanceof OnEmpty.ReturnEmptyString) {
                ga.push("");
            } else if (onEmpty instanceof OnEmpty.ReturnNull) {
                ga.pushNull();
            } else {
                throw new AssertionError();
            }
            methodInfo.placeLabel(exit);
        }
    }

    /**
     * Builds an ItemMappingIterator over the operand's iterator. newInstance and dup leave two
     * references: one is consumed by invokeConstructor, the other stays as the result. The
     * iterator, mapping function and boolean must be pushed between them in constructor order.
     */
    public void compileToIterator(CompilerService compiler, Expression exp)
            throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter)exp).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter)exp).getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Itr");
        // Only the shared TO_STRING converter, compared by identity, uses the static
        // TO_STRING_MAPPER field. Every other converter, including other ToStringConverter
        // instances, takes the general branch.
        if (converter == Converter.TO_STRING) {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-string");
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            visitLineNumber(compiler, ga, exp);
            ga.getStaticField(AtomicSequenceConverter.class, "TO_STRING_MAPPER",
                    AtomicSequenceConverter.ToStringMappingFunction.class);
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class,
                    SequenceIterator.class, ItemMappingFunction.class, boolean.class);

        } else {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-1");
            visitLineNumber(compiler, ga, exp);
            // The mapping function is created once, at compile time, around this converter.
            // allocateStatic then pushes it as the ItemMappingFunction argument of the
            // constructor.
            AtomicSequenceConverter.AtomicSequenceMappingFunction amf =
                    new AtomicSequenceConverter.AtomicSequenceMappingFunction();
            amf.setConverter(converter);
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            allocateStatic(compiler, amf);   // A B
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class,
                    SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        }
    }
}
