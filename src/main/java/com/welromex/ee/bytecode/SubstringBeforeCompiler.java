package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring-before(): rests on the general route of ExpressionCompiler.
 */
public class SubstringBeforeCompiler extends ExpressionCompiler {
}
