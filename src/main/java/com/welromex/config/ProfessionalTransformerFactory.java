package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.XPathException;

/**
* This class implements the javax.xml.transform.TransformerFactory interface in Saxon-PE
 */

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    public ProfessionalTransformerFactory() {
        // The configuration is linked back to this factory as its processor before being
        // installed.
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setProcessor(this);
        setConfiguration(config);
    }

    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        setConfiguration(config);
    }

    /**
     * This constructor leaves the configuration unset.
     */
    protected ProfessionalTransformerFactory(String dummy) {
    }

    /**
     * Allows the user to set specific attributes on the underlying
     * implementation.
     *
     * @param name  The name of the attribute.
     * @param value The value of the attribute.
     * @throws IllegalArgumentException thrown if any error occurs during
     *                                  assignment of an attribute value.
     */
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        if (name.equals("http://saxon.sf.net/feature/configuration-file")) {
            ConfigurationReaderPE reader = new ConfigurationReaderPE();
            try {
                // The value must be a file path String. A read failure is wrapped in
                // IllegalArgumentException, as the interface requires.
                setConfiguration(reader.makeConfiguration(new StreamSource(new File((String) value))));
            } catch (XPathException err) {
                throw new IllegalArgumentException(err);
            }
        } else {
            super.setAttribute(name, value);
        }
    }

}
