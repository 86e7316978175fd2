package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.type.SpecificFunctionType;

/**
 * Expression that coerces each function item delivered by its operand to a required function type.
 */
public class FunctionSequenceCoercer extends Expression {

    /**
     * Create the coercer for an operand, the required function type and the role used in messages.
     */
    public FunctionSequenceCoercer(Expression base, SpecificFunctionType requiredItemType, RoleDiagnostic role) {
    }
}
