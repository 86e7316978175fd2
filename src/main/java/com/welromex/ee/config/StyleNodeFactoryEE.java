package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;

import net.sf.saxon.style.Compilation;

/**
 * The factory that builds the nodes of a stylesheet tree for a compilation under an enterprise
 * configuration, where schema-aware and streaming instructions may be used.
 */
public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    /**
     * Create the factory for a compilation.
     */
    public StyleNodeFactoryEE(EnterpriseConfiguration config, Compilation compilation) {
        // The parameter type restricts this factory to enterprise configurations. All node
        // building is inherited.
        super(config, compilation);
    }
}
