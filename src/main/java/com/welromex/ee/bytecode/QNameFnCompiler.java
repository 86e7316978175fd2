package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:QName(): rests on the general route of ExpressionCompiler.
 */
public class QNameFnCompiler extends ExpressionCompiler {
}
