package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Base of the compilers whose own mode is push (instructions writing to the current receiver);
 * their other modes rest on the general route.
 */
public abstract class ToPushCompiler extends ExpressionCompiler {

    /**
     * Generate code that writes the result to the current receiver
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public abstract void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException;
}
