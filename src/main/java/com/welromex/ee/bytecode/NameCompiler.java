package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:name(): rests on the general route of ExpressionCompiler.
 */
public class NameCompiler extends ExpressionCompiler {
}
