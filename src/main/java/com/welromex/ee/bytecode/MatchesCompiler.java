package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:matches(): the generated code calls the static method matches of Callback
 * (see FunctionCallCompiler).
 */
public class MatchesCompiler extends FunctionCallCompiler {
}
