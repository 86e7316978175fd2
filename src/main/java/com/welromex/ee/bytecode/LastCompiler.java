package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:last(): the generated code calls the static method last of Callback (see
 * FunctionCallCompiler).
 */
public class LastCompiler extends FunctionCallCompiler {
}
