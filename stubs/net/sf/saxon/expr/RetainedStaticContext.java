// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public class RetainedStaticContext {

    private final String defaultCollationName;

    public RetainedStaticContext(StaticContext staticContext) {
        defaultCollationName = staticContext.getDefaultCollationName();
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }
}
