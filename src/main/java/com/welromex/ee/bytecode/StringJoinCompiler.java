package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:string-join(): the generated code calls the static method stringJoin of
 * Callback (see FunctionCallCompiler).
 */
public class StringJoinCompiler extends FunctionCallCompiler {
}
