package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:generate-id(): the generated code calls the static method generateId of
 * Callback (see FunctionCallCompiler).
 */
public class GenerateIdCompiler extends FunctionCallCompiler {
}
