package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:base-uri(): rests on the general route of ExpressionCompiler.
 */
public class BaseURICompiler extends ExpressionCompiler {
}
