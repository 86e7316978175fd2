package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * Compiler for variable references. The value is read by the general route, through the
 * interpreted reference.
 */
public class VariableReferenceCompiler extends ExpressionCompiler {

    /**
     * Generate code that leaves the value of the variable, as a Sequence, on the stack
     * @param compiler the compiler service
     * @param ref the variable reference
     */
    public static void compileToSequence(CompilerService compiler, VariableReference ref) {
        // The value is read through the interpreted reference's iterator and collected into a
        // SequenceExtent, which leaves a Sequence rather than a one-pass iterator on the stack.
        generateCallback(compiler, ref, "iterate");
        compiler.getCurrentGenerator().invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
    }
}
