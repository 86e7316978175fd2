// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;

public class PipelineConfiguration {

    private final Configuration config;
    private Controller controller;
    private URIResolver uriResolver;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }

    public PipelineConfiguration(PipelineConfiguration p) {
        config = p.config;
        controller = p.controller;
        uriResolver = p.uriResolver;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Controller getController() {
        return controller;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }
}
