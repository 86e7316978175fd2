package com.welromex.config.ee;

import com.welromex.config.EnterpriseConfiguration;

import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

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

    /**
     * Resolve schema locations: each is taken as a URI relative to the base URI (if there is one),
     * and the document there is the Source to read. The target namespace is not used.
     */
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        Source[] sources = new Source[locations.length];
        try {
            for (int i = 0; i < locations.length; i++) {
                // For example, base "file:/s/main.xsd" with location "types.xsd" gives
                // "file:/s/types.xsd". With no base, the location is used as the system id as
                // given. Only system ids are set; nothing is opened here.
                sources[i] = new StreamSource(baseURI == null ? locations[i] : new URI(baseURI).resolve(locations[i]).toString());
            }
        } catch (Exception e) {
            // Any failure, such as a malformed base URI, fails the whole call with no partial
            // array. Only the message of the cause is kept.
            throw new XPathException("Cannot resolve schema location: " + e.getMessage());
        }
        return sources;
    }
}
