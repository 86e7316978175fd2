package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring-after(): the generated code calls the static method
 * substringAfter of Callback (see FunctionCallCompiler).
 */
public class SubstringAfterCompiler extends FunctionCallCompiler {
}
