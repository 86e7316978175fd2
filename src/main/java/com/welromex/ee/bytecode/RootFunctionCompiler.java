package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:root(): the generated code calls the static method root of Callback (see
 * FunctionCallCompiler).
 */
public class RootFunctionCompiler extends FunctionCallCompiler {
}
