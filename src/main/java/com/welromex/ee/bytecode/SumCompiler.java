package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:sum(): the generated code calls the static method sum of Callback (see
 * FunctionCallCompiler).
 */
public class SumCompiler extends FunctionCallCompiler {
}
