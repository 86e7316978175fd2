// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;

public class DynamicLoader {

    protected HashMap<String, Class<?>> knownClasses = new HashMap<String, Class<?>>();

    public Class<?> getClass(String className, ClassLoader classLoader) throws XPathException {
        Class<?> theClass = knownClasses.get(className);
        try {
            // A null loader means Class.forName only; Saxon tries the context loader first.
            return theClass != null ? theClass : classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new XPathException("Cannot load class " + className + ": " + e);
        }
    }

    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        try {
            return getClass(className, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new XPathException("Failed to instantiate class " + className + ": " + e);
        }
    }
}
