// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;

public class PipelineConfiguration {

    private final Configuration config;
    private Controller controller;
    private int hostLanguage = 50;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Copies only config and controller, so host language reverts to its default; Saxon copies
     * every setting.
     */
    public PipelineConfiguration(PipelineConfiguration p) {
        config = p.config;
        controller = p.controller;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public ParseOptions getParseOptions() {
        return config.getParseOptions();
    }

    public Controller getController() {
        return controller;
    }

    public URIResolver getURIResolver() {
        return config.getURIResolver();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Discards the listener, unlike Saxon, which stores it.
     */
    public void setErrorListener(ErrorListener listener) {
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(int language) {
        hostLanguage = language;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
    }

    public void setComponent(String name, Object value) {
    }
}
