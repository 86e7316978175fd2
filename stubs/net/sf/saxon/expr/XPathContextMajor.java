// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.time.Instant;
import java.time.ZoneId;

import net.sf.saxon.Configuration;

public class XPathContextMajor implements XPathContext {

    private final Configuration config;

    public XPathContextMajor(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public XPathContext newCleanContext() {
        return new XPathContextMajor(config);
    }

    public int getImplicitTimezone() {
        return ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
    }
}
