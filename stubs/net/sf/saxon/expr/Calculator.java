// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

public abstract class Calculator {

    /**
     * This table holds a single calculator that only adds, and Math.addExact throws
     * ArithmeticException once the sum leaves the long range. In the engine the table has one
     * entry per arithmetic operator, and xs:integer results do not overflow.
     */
    public static final Calculator[] INTEGER_INTEGER = {new Calculator() {
        public AtomicValue compute(AtomicValue a, AtomicValue b, XPathContext c) {
            return Int64Value.makeIntegerValue(Math.addExact(((Int64Value) a).longValue(), ((Int64Value) b).longValue()));
        }
    }};

    public abstract AtomicValue compute(AtomicValue a, AtomicValue b, XPathContext c) throws XPathException;
}
