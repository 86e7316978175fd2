package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.BooleanValue;

/**
 * Compiler for calls on fn:boolean(): the effective boolean value of the argument.
 */
public class BooleanFnCompiler extends ExpressionCompiler {

    /**
     * Generate code leaving the result as a boolean (int) on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        // Compiling the argument to a boolean already yields its effective boolean value, so
        // fn:boolean adds no code of its own.
        compiler.compileToBoolean(((SystemFunctionCall) exp).getArg(0));
    }

    /**
     * Generate code leaving the result as a boolean item on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        compileToBoolean(compiler, exp);
        // Turns the int 0 or 1 left by compileToBoolean into a BooleanValue item. Subclasses that
        // override compileToBoolean get the same wrapping.
        compiler.getCurrentGenerator().invokeStaticMethod(BooleanValue.class, "get", boolean.class);
    }
}
