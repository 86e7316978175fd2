package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:dateTime(): the generated code calls the static method dateTime of Callback
 * (see FunctionCallCompiler).
 */
public class DateTimeConstructorCompiler extends FunctionCallCompiler {
}
