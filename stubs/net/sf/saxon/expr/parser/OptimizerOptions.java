// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

public class OptimizerOptions {

    public static final OptimizerOptions FULL_EE_OPTIMIZATION = new OptimizerOptions(-1);

    private final int options;

    public OptimizerOptions(int options) {
        this.options = options;
    }

    public OptimizerOptions intersect(OptimizerOptions other) {
        return new OptimizerOptions(options & other.options);
    }

    public boolean isSet(int option) {
        return (options & option) != 0;
    }
}
