package com.welromex.xsltextn;

/**
 * Maps the local names of the extension instructions of one namespace to the classes that
 * implement them.
 */
public interface ExtensionElementFactory {

    /**
     * Get the class that implements the extension instruction with this local name, or null if
     * the namespace has no such instruction.
     */
    Class<?> getExtensionClass(String localName);
}
