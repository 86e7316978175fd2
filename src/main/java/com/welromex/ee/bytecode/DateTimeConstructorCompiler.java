package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:dateTime(): rests on the general route of ExpressionCompiler.
 */
public class DateTimeConstructorCompiler extends ExpressionCompiler {
}
