// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;

public class ExpressionVisitor {

    private final StaticContext staticContext;
    private boolean optimizeForStreaming;

    public ExpressionVisitor(StaticContext staticContext) {
        this.staticContext = staticContext;
    }

    public static ExpressionVisitor make(StaticContext env) {
        return new ExpressionVisitor(env);
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public Configuration getConfiguration() {
        return staticContext.getConfiguration();
    }

    public void issueWarning(String message, Location locator) {
        staticContext.issueWarning(message, locator);
    }

    /**
     * This stub has no setter for the flag, so it is always false; Saxon's visitor can be switched
     * to optimize for streaming.
     */
    public boolean isOptimizeForStreaming() {
        return optimizeForStreaming;
    }
}
