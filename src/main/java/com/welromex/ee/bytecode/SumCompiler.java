package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:sum(): rests on the general route of ExpressionCompiler.
 */
public class SumCompiler extends ExpressionCompiler {
}
