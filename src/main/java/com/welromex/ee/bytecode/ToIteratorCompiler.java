package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Base of the compilers whose own mode is the iterator: the item mode takes the first item of the
 * iterator; primitive values and loops follow from these.
 */
public abstract class ToIteratorCompiler extends ExpressionCompiler {

    /**
     * Generate code that leaves a SequenceIterator over the result on the stack
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public abstract void compileToIterator(CompilerService compiler, Expression exp) throws CannotCompileException;

    /**
     * Generate code that leaves the first item of the iterator (or null) on the stack
     * @param compiler the compiler service
     * @param exp the expression
     * @throws CannotCompileException if no code can be generated
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        compileToIterator(compiler, exp);
        // next() gives the first item, or null when the sequence is empty. The iterator is then
        // dropped, so any further items are never read.
        compiler.getCurrentGenerator().invokeInstanceMethod(SequenceIterator.class, "next");
    }
}
