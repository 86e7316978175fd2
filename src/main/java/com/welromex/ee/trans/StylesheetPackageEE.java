package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.style.StylesheetPackage;

/**
 * A stylesheet package compiled under an enterprise configuration licensed for XSLT streaming.
 */
public class StylesheetPackageEE extends StylesheetPackage {

    /**
     * Create an empty package.
     */
    public StylesheetPackageEE(EnterpriseConfiguration config) {
        // Requiring an EnterpriseConfiguration means a package of this kind cannot be built from a
        // plain configuration.
        super(config);
    }
}
