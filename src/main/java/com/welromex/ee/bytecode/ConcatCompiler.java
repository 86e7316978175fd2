package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for calls on fn:concat(): appends the string value of each argument (empty arguments
 * add nothing) to a StringBuilder.
 */
public class ConcatCompiler extends ExpressionCompiler {

    /**
     * Generate code leaving the concatenated string item on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if an argument cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        SystemFunctionCall call = (SystemFunctionCall) exp;
        Generator ga = compiler.getCurrentGenerator();
        // new and dup leave two references: invokeConstructor consumes one, and the other stays on
        // the stack for the appends.
        ga.newInstance(Type.getType(StringBuilder.class));
        ga.dup();
        ga.invokeConstructor(StringBuilder.class);
        for (int i = 0; i < call.getArity(); i++) {
            // Empty arguments give "", so append never sees null. Each append returns the builder,
            // keeping exactly one on the stack through the loop.
            compiler.compileToPrimitive(call.getArg(i), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            ga.invokeInstanceMethod(StringBuilder.class, "append", CharSequence.class);
        }
        // For example, concat('a', (), 'b') gives "ab".
        ga.invokeInstanceMethod(Object.class, "toString");
        ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
    }
}
