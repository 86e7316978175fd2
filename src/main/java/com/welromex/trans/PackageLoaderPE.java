package com.welromex.trans;

import com.welromex.config.ProfessionalConfiguration;

/**
 * Loads a compiled stylesheet package from its exported XML form, for a professional configuration.
 */
public class PackageLoaderPE {

    private final ProfessionalConfiguration config;

    /**
     * Create the loader for a configuration.
     */
    public PackageLoaderPE(ProfessionalConfiguration config) {
        this.config = config;
    }
}
