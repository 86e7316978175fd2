package com.welromex.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.query.StaticQueryContext;

/**
 * Static context that adds an extension function library of its own.
 */
public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * Null until setExtensionFunctionLibrary is called, and the getter returns it as it stands.
     */
    private FunctionLibrary extensionFunctionLibrary;

    /**
     * Create the static context for XQuery
     *
     * @param config the Saxon configuration
     */
    public StaticQueryContextPE(Configuration config) {
        // Same as passing false for copyDecls to the other constructor.
        super(config, false);
    }

    /**
     * Create the static context for XQuery
     *
     * @param config     the Saxon configuration
     * @param copyDecls  passed on to the superclass constructor
     */
    public StaticQueryContextPE(Configuration config, boolean copyDecls) {
        super(config,copyDecls);
    }

    /**
     * Set an additional function library, returned by {@link #getExtensionFunctionLibrary()}.
     * @param library the extension function library
     */

    public void setExtensionFunctionLibrary(FunctionLibrary library) {
        this.extensionFunctionLibrary = library;
    }



    @Override
    public FunctionLibrary getExtensionFunctionLibrary() {
        return extensionFunctionLibrary;
    }



}
