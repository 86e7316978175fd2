package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.lang.reflect.Method;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

/**
 * Base of the compilers for calls on functions whose result is one item or none. The work is done by
 * the static method of Callback named after the function (fn:upper-case: upperCase) that has as many
 * parameters as the call has arguments, an XPathContext parameter aside, which takes the dynamic
 * context. Each argument is compiled in the form of its parameter: a string (an empty argument gives
 * ""), an iterator, or an item of the parameter's class (null if empty). The item mode makes an item of
 * the method's boolean or string; the iterator, push and boolean modes follow from the item. A call
 * for which Callback has no such method is refused.
 */
public class FunctionCallCompiler extends ExpressionCompiler {

    /**
     * Get the name of the static method of Callback that does the work of the function
     * @param call the function call
     * @return the function's local name in camel case, starting in lower case
     */
    protected String getMethodName(SystemFunctionCall call) {
        // Each hyphen starts a new word, so "round-half-to-even" splits into four parts and gives
        // "roundHalfToEven".
        String[] parts = call.getFunctionName().getLocalPart().split("-");
        // Only the first letter is lowered, so "QName" gives "qName" and "upper-case" keeps
        // "upper".
        StringBuilder sb = new StringBuilder(parts[0].substring(0, 1).toLowerCase()).append(parts[0].substring(1));
        for (int i = 1; i < parts.length; i++) {
            sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        }
        return sb.toString();
    }

    private Method getMethod(SystemFunctionCall call) throws CannotCompileException {
        String name = getMethodName(call);
        // The first public method with the right name and arity wins. getMethods returns methods
        // in no set order, so Callback must hold at most one method per name and arity.
        for (Method m : Callback.class.getMethods()) {
            // XPathContext parameters are not counted, so position(XPathContext) has arity 0 and
            // answers fn:position#0.
            int arity = m.getParameterCount();
            for (Class p : m.getParameterTypes()) {
                arity -= p == XPathContext.class ? 1 : 0;
            }
            if (m.getName().equals(name) && arity == call.getArity()) {
                return m;
            }
        }
        throw new CannotCompileException("No bytecode for " + call.getFunctionName().getLocalPart() + "#" + call.getArity(), true);
    }

    /**
     * Generate the arguments and the call on the method, leaving its result on the stack
     * @param compiler the compiler service
     * @param call the function call
     * @return the method called
     * @throws CannotCompileException if there is no method for the call, or an argument cannot be compiled
     */
    private Method compileCall(CompilerService compiler, SystemFunctionCall call) throws CannotCompileException {
        Method m = getMethod(call);
        Generator ga = compiler.getCurrentGenerator();
        int arg = 0;
        // Arguments are compiled in the order of the method's parameters. The counter moves only
        // for non-context parameters, so the context parameter may stand at any position.
        for (Class p : m.getParameterTypes()) {
            if (p == XPathContext.class) {
                compiler.generateGetContext();
            } else if (p == CharSequence.class) {
                // An empty argument yields "" here, so the string parameters of Callback never
                // receive null.
                compiler.compileToPrimitive(call.getArg(arg++), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            } else if (p == SequenceIterator.class) {
                compiler.compileToIterator(call.getArg(arg++));
            } else {
                // The item is null when the argument is empty; the class check narrows it to the
                // parameter type that the call descriptor names.
                compiler.compileToItem(call.getArg(arg++));
                ga.checkClass(p);
            }
        }
        // The descriptor is built from the exact parameter types, so the overload found by
        // getMethod is the one invoked.
        ga.invokeStaticMethod(Callback.class, m.getName(), m.getParameterTypes());
        return m;
    }

    /**
     * Generate code leaving the result item, or null, on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the call cannot be compiled
     */
    public void compileToItem(CompilerService compiler, Expression exp) throws CannotCompileException {
        Class result = compileCall(compiler, (SystemFunctionCall) exp).getReturnType();
        // Only boolean and String results are wrapped; any other return type is already an item,
        // or null for an empty result.
        if (result == boolean.class) {
            compiler.getCurrentGenerator().invokeStaticMethod(BooleanValue.class, "get", boolean.class);
        } else if (result == String.class) {
            compiler.getCurrentGenerator().invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
    }

    /**
     * Generate code leaving the effective boolean value of the result (an int) on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the call cannot be compiled
     */
    public void compileToBoolean(CompilerService compiler, Expression exp) throws CannotCompileException {
        // A boolean method leaves its int on the stack directly, with no item made and read back.
        if (getMethod((SystemFunctionCall) exp).getReturnType() == boolean.class) {
            compileCall(compiler, (SystemFunctionCall) exp);
        } else {
            // Other results go through a one-item iterator, so a null result counts as an empty
            // sequence.
            compileToIterator(compiler, exp);
            compiler.getCurrentGenerator().invokeStaticMethod(ExpressionTool.class, "effectiveBooleanValue", SequenceIterator.class);
        }
    }

    /**
     * Generate code leaving an iterator over the result on the stack
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the call cannot be compiled
     */
    public void compileToIterator(CompilerService compiler, Expression exp) throws CannotCompileException {
        compileToItem(compiler, exp);
        compiler.getCurrentGenerator().invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    /**
     * Generate code that appends the result to the current receiver
     * @param compiler the compiler service
     * @param exp the function call
     * @throws CannotCompileException if the call cannot be compiled
     */
    public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {
        compileToLoop(compiler, exp, new LoopBodyGenerator() {
            public void generateLoopBody(CompilerService compiler) {
                // The loop body starts with the item on the stack. Pushing the receiver and
                // swapping gives the order receiver, item that append needs.
                compiler.generateGetReceiver();
                compiler.getCurrentGenerator().swap();
                compiler.getCurrentGenerator().invokeInstanceMethod(SequenceReceiver.class, "append", Item.class);
            }
        });
    }
}
