package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.BreakInstr;

/**
 * This class generates bytecode for the Saxon BreakInstr class
 */
public class BreakInstrCompiler extends ToPushCompiler {

    /**
     * Compile the break instruction
     * @param compiler    the compiler service
     * @param exp The expression to be compiled
     * @throws CannotCompileException  if unable to produce bytecode
     */
    public void compileToPush(CompilerService compiler, Expression exp) throws CannotCompileException {
        BreakInstr instr = (BreakInstr)exp;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, ga, exp);
        visitAnnotation(compiler, "BreakInstr-push");
        // Jumps to the break label of the innermost enclosing iterate, which must already be on
        // the label stack when this instruction is compiled.
        ga.goTo(methodInfo.getXslIterateBreakLabelStack().peek());
    }

}
