package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:local-name(): the generated code calls the static method localName of
 * Callback (see FunctionCallCompiler).
 */
public class LocalNameCompiler extends FunctionCallCompiler {
}
