package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:upper-case() and fn:lower-case(): the generated code calls the static
 * methods upperCase and lowerCase of Callback (see FunctionCallCompiler).
 */
public class ForceCaseCompiler extends FunctionCallCompiler {
}
