package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:contains(): rests on the general route of ExpressionCompiler.
 */
public class ContainsCompiler extends ExpressionCompiler {
}
