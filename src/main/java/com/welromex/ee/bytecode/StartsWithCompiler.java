package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:starts-with(): rests on the general route of ExpressionCompiler.
 */
public class StartsWithCompiler extends ExpressionCompiler {
}
