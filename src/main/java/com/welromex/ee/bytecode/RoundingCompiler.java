package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:round(), fn:round-half-to-even(), fn:floor() and fn:ceiling(): rests on the general route of ExpressionCompiler.
 */
public class RoundingCompiler extends ExpressionCompiler {
}
