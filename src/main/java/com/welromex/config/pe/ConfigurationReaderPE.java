package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

/**
 * Reads a configuration file and builds a ProfessionalConfiguration from it. The file is an XML
 * document whose root element is named configuration; each of its child elements is named property
 * and sets one configuration property by its name and value attributes, as setConfigurationProperty
 * does. Namespaces are ignored.
 * <pre>
 * &lt;configuration&gt;
 *     &lt;property name="http://example.com/feature/x" value="true"/&gt;
 * &lt;/configuration&gt;
 * </pre>
 */
public class ConfigurationReaderPE {

    /**
     * Build a configuration from the file. A file that cannot be read, is not well-formed, or holds
     * other elements gives an XPathException.
     */
    public Configuration makeConfiguration(Source source) throws XPathException {
        // Properties are applied as they are read. A later error discards the whole configuration,
        // since it is then never returned.
        final ProfessionalConfiguration config = newConfiguration();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName, so elements are matched by local name whatever
            // their prefix or namespace.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(SAXSource.sourceToInputSource(source), new DefaultHandler() {
                private int depth = 0;

                public void startElement(String uri, String localName, String qName, Attributes atts)
                        throws SAXException {
                    depth++;
                    // Depth 1 must be configuration, and depth 2 a property with a name; anything
                    // at depth 3 or below fails. A missing value attribute is passed on as null.
                    boolean ok = depth == 1 ? localName.equals("configuration")
                            : depth == 2 && localName.equals("property") && atts.getValue("name") != null;
                    if (!ok) {
                        throw new SAXException("Unexpected element " + qName + " in configuration file");
                    }
                    if (depth == 2) {
                        // Repeated names are applied in document order, so the last one is set
                        // last.
                        config.setConfigurationProperty(atts.getValue("name"), atts.getValue("value"));
                    }
                }

                public void endElement(String uri, String localName, String qName) {
                    depth--;
                }
            });
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // The parser's exception is reduced to its message; it is not attached as the cause.
            throw new XPathException("Cannot read configuration file: " + e.getMessage());
        }
        return config;
    }

    /**
     * Make the empty configuration that the file's properties are set on.
     */
    protected ProfessionalConfiguration newConfiguration() {
        // Override to build the properties onto a subclass of ProfessionalConfiguration.
        return new ProfessionalConfiguration();
    }
}
