package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:last(): rests on the general route of ExpressionCompiler.
 */
public class LastCompiler extends ExpressionCompiler {
}
