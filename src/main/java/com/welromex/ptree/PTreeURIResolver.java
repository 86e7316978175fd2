package com.welromex.ptree;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * A URI resolver for URIs that carry query parameters ("doc.ptree?validation=strict"): the
 * source returned is the resource that the URI names without its parameters. A resource whose
 * name ends in ".ptree" is read as a ptree file, anything else as an XML stream.
 */
public class PTreeURIResolver implements URIResolver {

    /**
     * Resolve href against base, drop its query parameters and return the source it names.
     */
    public Source resolve(String href, String base) throws TransformerException {
        try {
            // With no base, or an empty one, href is taken as it stands.
            URI uri = base == null || base.isEmpty() ? new URI(href) : new URI(base).resolve(new URI(href));
            // Rebuilt without the query but keeping the fragment: "doc.ptree?validation=strict"
            // against "file:/a/s.xsl" gives "file:/a/doc.ptree".
            String systemId = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null,
                    uri.getFragment()).toString();
            // Tested on the path, so a query cannot hide the extension. Opaque URIs have no path
            // and are read as XML.
            if (uri.getPath() != null && uri.getPath().endsWith(".ptree")) {
                PTreeSource source = new PTreeSource();
                source.setSystemId(systemId);
                return source;
            }
            return new StreamSource(systemId);
        } catch (URISyntaxException e) {
            throw new TransformerException("Invalid URI " + href + ": " + e.getMessage());
        }
    }
}
