package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.DynamicLoaderPE;

/**
 * Provides dynamic loading of classes specific to Saxon-EE, in addition to those registered
 * by the Saxon-PE loader.
 */

public class DynamicLoaderEE extends DynamicLoaderPE {

    /**
     * Fills the PE class map first, then adds the EE configuration class; a put under a name
     * already present replaces the earlier entry.
     */
    @Override
    protected void registerKnownClasses() {
        super.registerKnownClasses();
        knownClasses.put("com.welromex.config.EnterpriseConfiguration", EnterpriseConfiguration.class);
    }
}
