package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:min() and fn:max(): the generated code calls the static methods min and max
 * of Callback (see FunctionCallCompiler).
 */
public class MinimaxCompiler extends FunctionCallCompiler {
}
