package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for calls on fn:exists(): true if the argument's iterator yields a first item. The boolean
 * item is made as for fn:boolean().
 */
public class ExistsCompiler extends BooleanFnCompiler {

    /**
     * Generate code leaving the result as a boolean (int) on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.compileToIterator(((SystemFunctionCall) exp).getArg(0));
        // Only one call to next: the rest of the argument is never read, so the cost stays at one
        // item however long the sequence.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        LabelInfo found = methodInfo.newLabel("found");
        LabelInfo end = methodInfo.newLabel("endExists");
        // next gives null at the end. Both branches push one int, so the stack depth matches at
        // endExists.
        ga.ifNonNull(found.label());
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(found);
        ga.push(true);
        methodInfo.placeLabel(end);
    }
}
