package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.pe.ConfigurationReaderPE;

/**
 * Reads a configuration file, in the format of the professional edition, and builds an
 * EnterpriseConfiguration from it.
 */
public class ConfigurationReaderEE extends ConfigurationReaderPE {

    @Override
    protected ProfessionalConfiguration newConfiguration() {
        // The inherited reading logic fills this EnterpriseConfiguration, so the result can be
        // used as an enterprise configuration.
        return new EnterpriseConfiguration();
    }
}
