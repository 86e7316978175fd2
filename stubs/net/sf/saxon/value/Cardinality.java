// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;

public class Cardinality {

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    public static boolean expectsMany(Expression expression) {
        return allowsMany(expression.getCardinality());
    }

    public static int union(int c1, int c2) {
        return c1 | c2;
    }
}
