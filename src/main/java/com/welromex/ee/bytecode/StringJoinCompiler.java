package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:string-join(): rests on the general route of ExpressionCompiler.
 */
public class StringJoinCompiler extends ExpressionCompiler {
}
