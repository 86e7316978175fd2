// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

public class TransformerFactoryImpl extends TransformerFactory {

    /**
     * Stays null until setConfiguration is called, unlike Saxon's factory, which creates one at
     * construction; the attribute and feature methods dereference it.
     */
    private Configuration config;
    private URIResolver uriResolver;
    private ErrorListener errorListener;

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        config.setConfigurationProperty(name, value);
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        return config.getConfigurationProperty(name);
    }

    public void setFeature(String name, boolean value) {
        config.setConfigurationProperty(name, value);
    }

    public boolean getFeature(String name) {
        return config.getBooleanProperty(name);
    }

    /**
     * Throws, as do the next three methods; Saxon compiles and runs stylesheets here.
     */
    public Transformer newTransformer(Source source) throws TransformerConfigurationException {
        throw new TransformerConfigurationException("The stand-in has no XSLT compiler");
    }

    public Transformer newTransformer() throws TransformerConfigurationException {
        throw new TransformerConfigurationException("The stand-in has no XSLT processor");
    }

    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        throw new TransformerConfigurationException("The stand-in has no XSLT compiler");
    }

    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
            throws TransformerConfigurationException {
        throw new TransformerConfigurationException("The stand-in does not read xml-stylesheet instructions");
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
