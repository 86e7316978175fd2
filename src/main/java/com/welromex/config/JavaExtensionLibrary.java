package com.welromex.config;

import net.sf.saxon.functions.FunctionLibrary;

/**
 * The binder for extension functions in the "java" URI scheme, registered under that scheme by
 * every ProfessionalConfiguration. It carries the choice between the strict URI format and the
 * old one. Binding of Java methods is not implemented, so it binds no function.
 */
public class JavaExtensionLibrary implements FunctionLibrary {

    private boolean strictJavaUriFormat = true;

    /**
     * Choose the strict URI format (true) or allow the old format as well (false).
     */
    public void setStrictJavaUriFormat(boolean strict) {
        strictJavaUriFormat = strict;
    }

    /**
     * Tell whether only the strict URI format is accepted; true unless the old format was allowed.
     */
    public boolean isStrictJavaUriFormat() {
        return strictJavaUriFormat;
    }
}
