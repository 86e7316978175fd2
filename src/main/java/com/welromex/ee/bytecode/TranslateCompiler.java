package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:translate(): rests on the general route of ExpressionCompiler.
 */
public class TranslateCompiler extends ExpressionCompiler {
}
