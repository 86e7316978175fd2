package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:root(): rests on the general route of ExpressionCompiler.
 */
public class RootFunctionCompiler extends ExpressionCompiler {
}
