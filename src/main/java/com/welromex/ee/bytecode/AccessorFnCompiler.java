package com.welromex.ee.bytecode;

/**
 * Compiler for calls on the component accessors (fn:year-from-date() and the like): rests on the general route of ExpressionCompiler.
 */
public class AccessorFnCompiler extends ExpressionCompiler {
}
