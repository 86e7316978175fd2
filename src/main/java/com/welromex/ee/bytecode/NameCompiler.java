package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:name(): the generated code calls the static method name of Callback (see
 * FunctionCallCompiler).
 */
public class NameCompiler extends FunctionCallCompiler {
}
