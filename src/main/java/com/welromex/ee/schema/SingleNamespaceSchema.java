package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

/**
 * A schema whose components all belong to one target namespace
 */
public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * The empty string, not null, stands for no namespace; the value is fixed for the life of the
     * schema.
     */
    private final String targetNamespace;

    /**
     * Create an empty schema for a namespace ("" for no namespace)
     */
    public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    /**
     * Get the target namespace ("" for no namespace)
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }
}
