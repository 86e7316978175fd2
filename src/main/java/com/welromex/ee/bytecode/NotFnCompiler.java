package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for calls on fn:not(): the negated effective boolean value of the argument.
 */
public class NotFnCompiler extends BooleanFnCompiler {

    /**
     * Generate code leaving the result as a boolean (int) on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        // The superclass leaves the argument's effective boolean value as an int, 0 or 1; flipping
        // it gives fn:not.
        super.compileToBoolean(compiler, exp);
        compiler.getCurrentGenerator().not();
    }
}
