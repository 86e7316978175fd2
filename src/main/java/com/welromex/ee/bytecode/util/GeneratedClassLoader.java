package com.welromex.ee.bytecode.util;

import java.util.HashMap;

/**
 * Class loader for generated classes: holds the bytes registered for each class name and defines
 * the class when it is first loaded. Everything else is delegated to the parent loader.
 */
public class GeneratedClassLoader extends ClassLoader {

    private final HashMap<String, byte[]> classes = new HashMap<String, byte[]>();

    /**
     * Create a loader whose parent sees the project's and the engine's classes
     * @param parent the parent class loader
     */
    public GeneratedClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Register the bytes of a generated class, to be defined when the class is loaded
     * @param name the class name
     * @param bytes the class file
     */
    public synchronized void registerClass(String name, byte[] bytes) {
        classes.put(name, bytes);
    }

    /**
     * Synchronized together with registerClass, so registering and defining never interleave on
     * the map.
     */
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // The bytes are removed once defined. Loading the name again relies on the loader's record
        // of defined classes, not on this map.
        byte[] b = classes.remove(name);
        if (b == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, b, 0, b.length);
    }
}
