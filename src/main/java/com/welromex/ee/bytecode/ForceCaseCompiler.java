package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:upper-case() and fn:lower-case(): rests on the general route of ExpressionCompiler.
 */
public class ForceCaseCompiler extends ExpressionCompiler {
}
