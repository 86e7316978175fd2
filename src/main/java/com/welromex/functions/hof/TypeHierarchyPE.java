package com.welromex.functions.hof;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.type.TypeHierarchy;

/**
 * The type hierarchy of a professional configuration, which takes function types into account.
 */
public class TypeHierarchyPE extends TypeHierarchy {

    /**
     * Create the type hierarchy for a configuration.
     */
    public TypeHierarchyPE(ProfessionalConfiguration config) {
        // All behaviour comes from the engine's TypeHierarchy. Only a professional configuration
        // can create one.
        super(config);
    }
}
