package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:base-uri(): the generated code calls the static method baseUri of Callback
 * (see FunctionCallCompiler).
 */
public class BaseURICompiler extends FunctionCallCompiler {
}
