package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:number(): rests on the general route of ExpressionCompiler.
 */
public class NumberFnCompiler extends ExpressionCompiler {
}
