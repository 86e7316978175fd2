package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:starts-with(): the generated code calls the static method startsWith of
 * Callback (see FunctionCallCompiler).
 */
public class StartsWithCompiler extends FunctionCallCompiler {
}
