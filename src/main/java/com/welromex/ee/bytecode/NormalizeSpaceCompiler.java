package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:normalize-space(): the generated code calls the static method
 * normalizeSpace of Callback (see FunctionCallCompiler).
 */
public class NormalizeSpaceCompiler extends FunctionCallCompiler {
}
