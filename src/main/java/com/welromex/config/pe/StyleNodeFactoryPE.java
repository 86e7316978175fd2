package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;

/**
 * The factory that builds the nodes of a stylesheet tree for a compilation under a professional
 * configuration, whose extension instructions it may use.
 */
public class StyleNodeFactoryPE extends StyleNodeFactory {

    /**
     * Create the factory for a compilation.
     */
    public StyleNodeFactoryPE(ProfessionalConfiguration config, Compilation compilation) {
        // Both arguments pass to StyleNodeFactory unchanged; the constructor only narrows config
        // to ProfessionalConfiguration.
        super(config, compilation);
    }
}
