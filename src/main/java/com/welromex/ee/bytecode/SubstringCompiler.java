package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring(): the generated code calls the static method substring of
 * Callback (see FunctionCallCompiler).
 */
public class SubstringCompiler extends FunctionCallCompiler {
}
