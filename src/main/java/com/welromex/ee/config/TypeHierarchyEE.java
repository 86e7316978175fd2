package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.TypeHierarchyPE;

/**
 * The type hierarchy of an enterprise configuration, which also holds the user-defined types of
 * the loaded schemas.
 */
public class TypeHierarchyEE extends TypeHierarchyPE {

    /**
     * Create the type hierarchy for a configuration.
     */
    public TypeHierarchyEE(EnterpriseConfiguration config) {
        // The superclass does all the set-up for the configuration; this class adds no state of
        // its own.
        super(config);
    }
}
