package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.Source;

import net.sf.saxon.type.SchemaException;

/**
 * Reads a schema-component-model document, as written by SchemaModelSerializer, back into
 * schema components
 */
public class SchemaModelLoader {

    private final EnterpriseConfiguration config;

    /** Create a loader for a configuration */
    public SchemaModelLoader(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Read a schema-component-model document
     * @return a schema holding its components
     */
    public PreparedSchema load(Source source) throws SchemaException {
        throw new UnsupportedOperationException("SchemaModelLoader.load");
    }
}
