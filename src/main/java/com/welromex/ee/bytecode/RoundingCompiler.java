package com.welromex.ee.bytecode;

/**
 * Compiler for calls on fn:round(), fn:round-half-to-even(), fn:floor() and fn:ceiling(): the
 * generated code calls the static methods round, roundHalfToEven, floor and ceiling of Callback (see
 * FunctionCallCompiler).
 */
public class RoundingCompiler extends FunctionCallCompiler {
}
