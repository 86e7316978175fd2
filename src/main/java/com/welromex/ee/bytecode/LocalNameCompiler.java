package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:local-name(): rests on the general route of ExpressionCompiler.
 */
public class LocalNameCompiler extends ExpressionCompiler {
}
