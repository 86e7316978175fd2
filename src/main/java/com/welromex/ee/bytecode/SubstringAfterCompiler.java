package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring-after(): rests on the general route of ExpressionCompiler.
 */
public class SubstringAfterCompiler extends ExpressionCompiler {
}
