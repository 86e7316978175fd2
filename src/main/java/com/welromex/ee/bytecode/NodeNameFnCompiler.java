package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:node-name(): the generated code calls the static method nodeName of
 * Callback (see FunctionCallCompiler).
 */
public class NodeNameFnCompiler extends FunctionCallCompiler {
}
