// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import java.util.HashMap;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;

public class NamePool {

    private final HashMap<String, Integer> fingerprints = new HashMap<String, Integer>();
    private final HashMap<Integer, StructuredQName> names = new HashMap<Integer, StructuredQName>();
    private int nextFingerprint = 1024;

    public NamePool() {
        for (int fp = 0; fp < 1024; fp++) {
            SchemaType type = BuiltInType.getSchemaType(fp);
            if (type != null) {
                register(fp, NamespaceConstant.SCHEMA, type.getName());
            }
        }
        register(388, NamespaceConstant.XML, "id");
        String[] xsi = {"type", "nil", "schemaLocation", "noNamespaceSchemaLocation"};
        for (int i = 0; i < xsi.length; i++) {
            register(641 + i, NamespaceConstant.SCHEMA_INSTANCE, xsi[i]);
        }
    }

    private void register(int fingerprint, String uri, String local) {
        fingerprints.put("{" + uri + "}" + local, fingerprint);
        names.put(fingerprint, new StructuredQName("", uri, local));
    }

    public synchronized int allocateFingerprint(String uri, String local) {
        Integer fp = fingerprints.get("{" + uri + "}" + local);
        if (fp == null) {
            fp = nextFingerprint++;
            register(fp, uri, local);
        }
        return fp;
    }

    public synchronized StructuredQName getStructuredQName(int fingerprint) {
        return names.get(fingerprint);
    }

    public String getEQName(int fingerprint) {
        StructuredQName name = getStructuredQName(fingerprint);
        return name == null ? null : name.getEQName();
    }

    /**
     * Knows only the xs, xsi and xml prefixes, whereas Saxon's pool also suggests prefixes it has
     * seen allocated with a URI.
     */
    public String suggestPrefixForURI(String uri) {
        return uri.equals(NamespaceConstant.SCHEMA) ? "xs" : uri.equals(NamespaceConstant.SCHEMA_INSTANCE) ? "xsi"
                : uri.equals(NamespaceConstant.XML) ? "xml" : null;
    }
}
