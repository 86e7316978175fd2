package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:position(): rests on the general route of ExpressionCompiler.
 */
public class PositionCompiler extends ExpressionCompiler {
}
