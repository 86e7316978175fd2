package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:contains(): the generated code calls the static method contains of Callback
 * (see FunctionCallCompiler).
 */
public class ContainsCompiler extends FunctionCallCompiler {
}
