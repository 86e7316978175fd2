package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:generate-id(): rests on the general route of ExpressionCompiler.
 */
public class GenerateIdCompiler extends ExpressionCompiler {
}
