package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:namespace-uri(): the generated code calls the static method namespaceUri of
 * Callback (see FunctionCallCompiler).
 */
public class NamespaceUriFnCompiler extends FunctionCallCompiler {
}
