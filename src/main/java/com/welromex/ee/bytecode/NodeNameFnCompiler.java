package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:node-name(): rests on the general route of ExpressionCompiler.
 */
public class NodeNameFnCompiler extends ExpressionCompiler {
}
