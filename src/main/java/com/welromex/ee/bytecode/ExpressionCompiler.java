package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Base class of the compilers that generate bytecode for one kind of expression. Each mode
 * (item, iterator, push, boolean) defaults to the general route: the generated code calls the
 * interpreted expression, held in a static field of the generated class, with the dynamic context.
 * A compiler overrides the modes for which it generates the expression's own code; primitive
 * values and loops are derived from the item and iterator modes.
 */
public abstract class ExpressionCompiler {

    /**
     * Generate code that leaves an item on the stack, or null for an empty sequence
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        // Each default leaves on the stack what the interpreted method returns, so an override
        // must leave the same shape.
        generateCallback(compiler, exp, "evaluateItem");
    }

    /**
     * Generate code that leaves a SequenceIterator over the result on the stack
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToIterator(CompilerService compiler, Expression exp) throws CannotCompileException {
        generateCallback(compiler, exp, "iterate");
    }

    /**
     * Generate code that writes the result to the current receiver, leaving the stack unchanged
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {
        generateCallback(compiler, exp, "process");
    }

    /**
     * Generate code that leaves the effective boolean value (an int 0 or 1) on the stack
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        generateCallback(compiler, exp, "effectiveBooleanValue");
    }

    /**
     * Generate code that leaves a Java value of the required class on the stack: boolean (the
     * effective boolean value), int, long, double or float (of a numeric value), or String or
     * CharSequence (the string value)
     * @param compiler the compiler service
     * @param exp the expression
     * @param requiredClass the class of the value
     * @param onEmpty what to do if the expression is empty (null means push null)
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToPrimitive(CompilerService compiler, Expression exp, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        if (requiredClass == boolean.class) {
            compileToBoolean(compiler, exp);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        boolean numeric = requiredClass.isPrimitive();
        boolean mayBeEmpty = Cardinality.allowsZero(exp.getCardinality());
        // A primitive number has no empty value. So a possibly empty operand is accepted only when
        // the OnEmpty action leaves this code rather than falling through to the end label.
        if (numeric && mayBeEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new CannotCompileException("No " + requiredClass + " value for an empty sequence", true);
        }
        // Placed after the conversion, so the empty path skips it.
        LabelInfo end = methodInfo.newLabel("endPrimitive");
        compileToItem(compiler, exp);
        if (mayBeEmpty) {
            LabelInfo notNull = methodInfo.newLabel("notNull");
            // The null test consumes a copy, leaving the item for the conversion.
            ga.dup();
            ga.ifNonNull(notNull.label());
            // On the empty path the null is popped, the OnEmpty value is pushed (such as "" for
            // RETURN_EMPTY_STRING), and control skips the conversion.
            handleEmptyStringResult(onEmpty, ga, methodInfo, end);
            methodInfo.placeLabel(notNull);
        }
        if (numeric) {
            // A non-numeric item fails here at run time with a ClassCastException.
            ga.checkClass(NumericValue.class);
            if (requiredClass == double.class) {
                ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            } else if (requiredClass == float.class) {
                ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
            } else {
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
                if (requiredClass == int.class) {
                    // long to int keeps the low 32 bits: 4294967297 becomes 1.
                    ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
                }
            }
        } else {
            // getStringValueCS gives a CharSequence; it is converted only when a String is
            // required.
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(Object.class, "toString");
            }
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Generate code that runs the body once for each item of the result, with the item on the stack
     * @param compiler the compiler service
     * @param exp the expression
     * @param body generates the code of the body, which consumes the item
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToLoop(CompilerService compiler, Expression exp, LoopBodyGenerator body) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compileToIterator(compiler, exp);
        // The iterator is kept in a local, so the body can work with just the item on the stack.
        int iter = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iter);
        LabelInfo next = methodInfo.newLabel("loopNext");
        LabelInfo done = methodInfo.newLabel("loopDone");
        methodInfo.placeLabel(next);
        ga.loadLocal(iter);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // ifNull consumes a copy. On exit the null from the last next stays, and it is popped at
        // loopDone.
        ga.dup();
        ga.ifNull(done.label());
        // The body receives the item already cast to the class it expects.
        ga.checkClass(body.getExpectedItemClass());
        body.generateLoopBody(compiler);
        ga.goTo(next);
        methodInfo.placeLabel(done);
        ga.pop();
    }

    /**
     * Generate an extra method of the class being generated, on behalf of this compiler
     * @param compiler the compiler service
     * @param exp the expression
     * @param cv the class being generated
     * @throws CannotCompileException always: no compiler here asks for extra methods
     */
    public void generateMethod(CompilerService compiler, Expression exp, ClassVisitor cv) throws CannotCompileException {
        throw new CannotCompileException("No extra method for " + exp.getExpressionName(), true);
    }

    /**
     * The general route: generate a call on the interpreted expression's method of the given name,
     * which takes the dynamic context
     * @param compiler the compiler service
     * @param exp the expression
     * @param method evaluateItem, iterate, process or effectiveBooleanValue
     */
    protected static void generateCallback(CompilerService compiler, Expression exp, String method) {
        // The expression is pushed first and the context second, as the instance call needs its
        // target below its argument.
        allocateStatic(compiler, exp);
        compiler.generateGetContext();
        compiler.getCurrentGenerator().invokeInstanceMethod(Expression.class, method, XPathContext.class);
    }

    /**
     * Generate code for an empty operand where a string (or a jump) is wanted: with null on the
     * stack, pop it, apply the action, and go to the end label
     * @param onEmpty the action (null means push null)
     * @param ga the generator
     * @param methodInfo the method being generated
     * @param end the label where the result is used
     */
    protected static void handleEmptyStringResult(OnEmpty onEmpty, Generator ga, GeneratedMethodInfo methodInfo, LabelInfo end) {
        ga.pop();
        (onEmpty == null ? OnEmpty.RETURN_NULL : onEmpty).generate(ga);
        // An UnwindAndJump action controls where execution goes, so no jump to end is added after
        // it.
        if (!(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            ga.goTo(end);
        }
    }

    /**
     * Generate code that pushes a value held in a static field of the class being generated
     * @param compiler the compiler service
     * @param value the value, stored in the field when the class is loaded
     */
    public static void allocateStatic(CompilerService compiler, Object value) {
        CompilerService.StaticVariableInfo info = compiler.allocateStaticVariableInfo(value);
        compiler.getCurrentGenerator().getStatic(Type.getObjectType(compiler.getCurrentClass().getClassName()),
                info.name, Type.getType(info.classVar));
    }

    /**
     * Record the line number of an expression in the code, if it differs from the last one recorded
     * @param compiler the compiler service
     * @param ga the generator of the method
     * @param exp the expression
     */
    public static void visitLineNumber(CompilerService compiler, Generator ga, Expression exp) {
        Location loc = exp.getLocation();
        int line = loc == null ? -1 : loc.getLineNumber();
        // Missing locations (-1) and non-positive lines are not recorded, and a repeated line is
        // written only once.
        if (line > 0 && line != compiler.mostRecentLineNumber) {
            ga.visitLineNumber(line, ga.mark());
            compiler.mostRecentLineNumber = line;
        }
    }

    /**
     * In debug mode, put a marker in the code (a string pushed and popped) that shows in listings
     * @param compiler the compiler service
     * @param note the text of the marker
     */
    protected static void visitAnnotation(CompilerService compiler, String note) {
        if (compiler.isDebugByteCode()) {
            // The push and pop cancel, so the marker leaves the stack and the result unchanged.
            compiler.getCurrentGenerator().push(note);
            compiler.getCurrentGenerator().pop();
        }
    }

    /**
     * In debug mode, check the generated class with ASM's verifier
     * @param cw the finished class
     * @param objectName the name of what was compiled, for the message
     * @param debug true in debug mode
     * @throws VerifyError if the class fails the check
     */
    public static void verify(ClassWriter cw, String objectName, boolean debug) {
        if (debug) {
            StringWriter sw = new StringWriter();
            // Any text written by the checker counts as failure. The check runs only in debug
            // mode, as it reparses the whole class.
            CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), false, new PrintWriter(sw));
            if (sw.getBuffer().length() > 0) {
                throw new VerifyError("Bytecode for " + objectName + " fails verification: " + sw);
            }
        }
    }
}
