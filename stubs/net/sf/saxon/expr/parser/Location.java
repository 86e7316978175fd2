// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    default String getPublicId() {
        return null;
    }
}
