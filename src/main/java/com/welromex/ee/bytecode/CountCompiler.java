package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;

import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.Int64Value;

/**
 * Compiler for calls on fn:count(): a loop over the argument counting its items.
 */
public class CountCompiler extends ExpressionCompiler {

    /**
     * Generate code leaving the count, an integer item, on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        // The counter lives in a local, not on the stack, so the loop body sees only the item.
        final int count = compiler.getCurrentMethod().allocateLocal(int.class);
        ga.push(0);
        ga.storeLocal(count);
        compiler.compileToLoop(((SystemFunctionCall) exp).getArg(0), new LoopBodyGenerator() {
            public void generateLoopBody(CompilerService compiler) {
                // The item is dropped; only the number of items matters.
                ga.pop();
                // iinc changes the local without touching the stack, so each iteration leaves the
                // stack as it found it.
                ga.iinc(count, 1);
            }
        });
        ga.loadLocal(count);
        // The count is kept as an int and widened only for the result, so a sequence longer than
        // Integer.MAX_VALUE items would wrap.
        ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
        ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
    }
}
