// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

public class NamespaceConstant {

    private static final String XSLT = "http://www.w3.org/1999/XSL/Transform";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String SCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String FN = "http://www.w3.org/2005/xpath-functions";
    private static final String XQUERY = "http://www.w3.org/2012/xquery";
    public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    public static boolean isReserved(String uri) {
        return uri != null && (uri.equals(XSLT) || isReservedInQuery(uri));
    }

    public static boolean isReservedInQuery31(String uri) {
        return uri != null && (uri.equals(XQUERY) || isReservedInQuery(uri));
    }

    private static boolean isReservedInQuery(String uri) {
        return uri.equals(XML) || uri.equals(SCHEMA) || uri.equals(SCHEMA_INSTANCE) || uri.startsWith(FN);
    }
}
