// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.om.SpaceStrippingRule;

public class StylesheetPackage extends PackageData {

    private final AccumulatorRegistry accumulatorRegistry;

    public StylesheetPackage(Configuration config) {
        super(config);
        accumulatorRegistry = config.makeAccumulatorRegistry();
    }

    /**
     * Always false in this stub, whatever the configuration; Saxon's package reports whether type
     * annotations are being stripped.
     */
    public AccumulatorRegistry getAccumulatorRegistry() {
        return accumulatorRegistry;
    }

    public boolean isStripsTypeAnnotations() {
        return false;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return null;
    }
}
