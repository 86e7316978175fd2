// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.NamespaceResolver;

public class DummyNamespaceResolver implements NamespaceResolver {

    private static final DummyNamespaceResolver THE_INSTANCE = new DummyNamespaceResolver();

    public static DummyNamespaceResolver getInstance() {
        return THE_INSTANCE;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.isEmpty()) {
            return "";
        }
        return prefix.equals("xml") ? "http://www.w3.org/XML/1998/namespace" : null;
    }

    public Iterator<String> iteratePrefixes() {
        return Arrays.asList("", "xml").iterator();
    }
}
