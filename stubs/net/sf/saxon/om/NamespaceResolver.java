// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.Iterator;

public interface NamespaceResolver {

    String getURIForPrefix(String prefix, boolean useDefault);

    Iterator<String> iteratePrefixes();
}
