package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:number(): the generated code calls the static method number of Callback
 * (see FunctionCallCompiler).
 */
public class NumberFnCompiler extends FunctionCallCompiler {
}
