package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring(): rests on the general route of ExpressionCompiler.
 */
public class SubstringCompiler extends ExpressionCompiler {
}
