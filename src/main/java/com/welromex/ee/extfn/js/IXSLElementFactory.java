package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementFactory;

/**
 * The factory of the extension instructions in the interactive-XSLT namespace, which an
 * enterprise configuration registers. Those instructions act on a browser page, which a server
 * has not got, so no local name has a class.
 */
public class IXSLElementFactory implements ExtensionElementFactory {

    /**
     * Get the class of an extension instruction: null, since none runs outside a browser.
     */
    public Class<?> getExtensionClass(String localName) {
        // Null for every local name, including unknown ones, so no instruction in this namespace
        // gets a class to run.
        return null;
    }
}
