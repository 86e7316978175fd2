package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:namespace-uri(): rests on the general route of ExpressionCompiler.
 */
public class NamespaceUriFnCompiler extends ExpressionCompiler {
}
