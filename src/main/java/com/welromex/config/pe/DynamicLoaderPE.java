package com.welromex.config.pe;

import com.welromex.xsltextn.style.SaxonElementFactory;

import net.sf.saxon.trans.DynamicLoader;

/**
 * Dynamic loader of the professional edition. The classes of the edition that are loaded by name
 * are registered as known classes, so they are found without a search of the class path.
 */
public class DynamicLoaderPE extends DynamicLoader {

    /**
     * Create the loader and register its known classes.
     */
    public DynamicLoaderPE() {
        // This call runs any subclass override before that subclass's own fields are initialised,
        // so an override must not rely on them.
        registerKnownClasses();
    }

    /**
     * Register the classes of this edition that are loaded by name; a subclass adds its own.
     */
    protected void registerKnownClasses() {
        knownClasses.put(SaxonElementFactory.class.getName(), SaxonElementFactory.class);
    }
}
