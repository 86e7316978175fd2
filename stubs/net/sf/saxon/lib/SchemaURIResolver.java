// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public interface SchemaURIResolver {

    void setConfiguration(Configuration config);

    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}
