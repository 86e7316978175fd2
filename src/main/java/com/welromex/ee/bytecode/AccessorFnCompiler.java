package com.welromex.ee.bytecode;

import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Compiler for calls on the component accessors (fn:year-from-date() and the like): the generated code
 * calls the static method of Callback named after the component (year, month, day, hours, minutes,
 * seconds). Components with no such method (the timezone, those of durations) are refused.
 */
public class AccessorFnCompiler extends FunctionCallCompiler {

    /**
     * Get the name of the static method of Callback that extracts the component
     * @param call the function call
     * @return the part of the function name before the first hyphen
     */
    protected String getMethodName(SystemFunctionCall call) {
        String name = call.getFunctionName().getLocalPart();
        // "year-from-date" gives "year", and "hours-from-time" gives "hours". A name with no
        // hyphen makes indexOf -1, and substring then throws.
        return name.substring(0, name.indexOf('-'));
    }
}
