package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:QName(): the generated code calls the static method qName of Callback (see
 * FunctionCallCompiler).
 */
public class QNameFnCompiler extends FunctionCallCompiler {
}
