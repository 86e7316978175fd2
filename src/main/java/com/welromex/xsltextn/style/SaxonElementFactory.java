package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;

/**
 * The factory of the extension instructions in the engine's own namespace, registered by every
 * professional configuration. None of these instructions is implemented, so no local name has a
 * class.
 */
public class SaxonElementFactory implements ExtensionElementFactory {

    /**
     * Get the class of an extension instruction: null, since none is implemented.
     */
    public Class<?> getExtensionClass(String localName) {
        // Every local name, null included, gets null, so no instruction in this namespace has a
        // class.
        return null;
    }
}
