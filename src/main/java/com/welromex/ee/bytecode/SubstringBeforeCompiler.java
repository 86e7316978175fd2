package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:substring-before(): the generated code calls the static method
 * substringBefore of Callback (see FunctionCallCompiler).
 */
public class SubstringBeforeCompiler extends FunctionCallCompiler {
}
