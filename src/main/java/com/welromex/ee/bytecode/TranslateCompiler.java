package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:translate(): the generated code calls the static method translate of
 * Callback (see FunctionCallCompiler).
 */
public class TranslateCompiler extends FunctionCallCompiler {
}
