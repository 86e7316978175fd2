package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for calls on fn:string-length(): counts the characters of the argument's string value
 * (an empty argument counts as the empty string). The form without argument rests on the general route.
 */
public class StringLengthCompiler extends ExpressionCompiler {

    /**
     * Generate code leaving the length, an integer item, on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        SystemFunctionCall call = (SystemFunctionCall) exp;
        // The zero-argument form measures the context item and is left to the superclass.
        if (call.getArity() == 0) {
            super.compileToItem(compiler, exp);
            return;
        }
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToPrimitive(call.getArg(0), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // getStringLength counts characters, so a surrogate pair counts once, unlike
        // CharSequence.length().
        ga.invokeStaticMethod(StringValue.class, "getStringLength", CharSequence.class);
        // Widen the int to a long, as makeIntegerValue takes a long.
        ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
        ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
    }
}
