// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;

public class DynamicLoader {

    protected HashMap<String, Class<?>> knownClasses = new HashMap<String, Class<?>>();

    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        try {
            Class<?> theClass = knownClasses.get(className);
            if (theClass == null) {
                theClass = classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
            }
            return theClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new XPathException("Failed to instantiate class " + className + ": " + e);
        }
    }
}
