package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:position(): the generated code calls the static method position of Callback
 * (see FunctionCallCompiler).
 */
public class PositionCompiler extends FunctionCallCompiler {
}
