package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaDocument;

import java.util.Collection;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Compiles schema documents into schema components: it holds the schema being compiled, the XSD
 * version (10 or 11), and reports schema errors and warnings to an error listener.
 */
public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    private int languageVersion = 10;
    private ErrorListener errorListener;
    private PreparedSchema schema;

    /** Create a schema compiler for a configuration */
    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        errorListener = config.getErrorListener();
    }

    /** Get the configuration */
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /** Set the XSD version: 10 or 11 */
    public void setLanguageVersion(int version) {
        languageVersion = version;
    }

    /** Get the XSD version: 10 or 11 */
    public int getLanguageVersion() {
        return languageVersion;
    }

    /** Set the error listener that receives schema errors and warnings */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /** Get the schema being compiled (null before compilation starts) */
    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Report an error in a schema
     * @throws SchemaException if the error listener chooses to stop compilation
     */
    public void error(String message, Location locator) throws SchemaException {
        SchemaException err = new SchemaException(message, locator);
        try {
            errorListener.error(err);
        } catch (TransformerException e) {
            throw e instanceof SchemaException ? (SchemaException) e : new SchemaException(e);
        }
    }

    /** Report a warning about a schema */
    public void warning(String message, Location locator) {
        try {
            errorListener.warning(new SchemaException(message, locator));
        } catch (TransformerException e) {
            // a failing warning is not an error
        }
    }

    /**
     * Read the schema document at a location (resolved against a base URI), compile it, and add
     * its components to the configuration
     * @return the target namespace of the schema document
     */
    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        throw new UnsupportedOperationException("readSchema");
    }

    /** Read, compile and add the schema documents at several locations */
    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations,
                                    String expected) throws SchemaException {
        throw new UnsupportedOperationException("readMultipleSchemas");
    }

    /**
     * Compile a schema document held as a node in a tree, and add its components to the configuration
     * @return the target namespace of the schema document
     */
    public String readInlineSchema(NodeInfo root, String expected, ErrorListener listener) throws SchemaException {
        throw new UnsupportedOperationException("readInlineSchema");
    }

    /**
     * Compile a schema document that has been read: build its components, fix them up, check
     * them, and add them to the configuration
     * @throws SchemaException if the schema is invalid
     */
    public void validate(SchemaDocument document) throws SchemaException {
        throw new UnsupportedOperationException("validate");
    }
}
