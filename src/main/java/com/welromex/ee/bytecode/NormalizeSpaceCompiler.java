package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:normalize-space(): rests on the general route of ExpressionCompiler.
 */
public class NormalizeSpaceCompiler extends ExpressionCompiler {
}
