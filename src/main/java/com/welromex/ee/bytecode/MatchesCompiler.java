package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:matches(): rests on the general route of ExpressionCompiler.
 */
public class MatchesCompiler extends ExpressionCompiler {
}
