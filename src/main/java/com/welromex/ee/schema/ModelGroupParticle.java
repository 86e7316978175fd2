package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * A particle whose term is a model group, typically a reference to a named model group
 */
public class ModelGroupParticle extends Particle {

    /**
     * Create a model group particle (the configuration and location are those of the referring component)
     */
    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
    }

    /**
     * Set the model group that is the term of this particle
     */
    public void setTarget(ModelGroup group) {
        // The compiler calls this after every document's components exist. It passes null when no
        // group of the referenced name was found, and reports that error separately.
        setTerm(group);
    }
}
