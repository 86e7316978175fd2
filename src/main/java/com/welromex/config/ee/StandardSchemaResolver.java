package com.welromex.config.ee;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;

/**
 * The schema URI resolver that an enterprise configuration uses when none has been set: schema
 * locations are taken as URIs relative to the base URI of the referring document.
 */
public class StandardSchemaResolver implements SchemaURIResolver {

    private Configuration config;

    /**
     * Create the resolver for a configuration.
     */
    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Bind the resolver to the configuration that uses it.
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }
}
