package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for calls on fn:string(): the string value of the argument, or "" if it is empty. The
 * form without argument rests on the general route.
 */
public class StringFnCompiler extends ExpressionCompiler {

    /**
     * Generate code leaving the string item on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the argument cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        SystemFunctionCall call = (SystemFunctionCall) exp;
        // Without an argument, fn:string reads the context item; that form is left to the
        // superclass.
        if (call.getArity() == 0) {
            super.compileToItem(compiler, exp);
            return;
        }
        // An empty argument becomes "", so the result is always a string item and never empty.
        compiler.compileToPrimitive(call.getArg(0), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        compiler.getCurrentGenerator().invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
    }
}
