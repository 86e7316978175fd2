package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:min() and fn:max(): rests on the general route of ExpressionCompiler.
 */
public class MinimaxCompiler extends ExpressionCompiler {
}
