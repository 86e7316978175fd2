package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceResolver;

/**
 * The XPath expression of an xs:selector with its namespace context. Compiling it into an engine
 * Expression needs an XPath parser, which this build does not have.
 */
public class IdentitySelector extends SchemaStructure {

    private final String xpath;
    private final NamespaceResolver namespaceContext;
    private final String defaultNamespace;

    /** Create a selector from its XPath text, namespace context and xpathDefaultNamespace */
    public IdentitySelector(EnterpriseConfiguration config, String xpath, NamespaceResolver namespaceContext,
                            String defaultNamespace) {
        setConfiguration(config);
        this.xpath = xpath;
        this.namespaceContext = namespaceContext;
        this.defaultNamespace = defaultNamespace;
    }

    /** Get the XPath text */
    public String getXPath() {
        return xpath;
    }

    /** Get the namespace context of the expression */
    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /** Get the default namespace for element names in the expression */
    public String getXPathDefaultNamespace() {
        return defaultNamespace;
    }

    /** Get the URI of the schema document holding the expression */
    public String getSchemaDocumentURI() {
        return getSystemId();
    }

    /** Get the compiled expression */
    public Expression getSelection() {
        throw new UnsupportedOperationException("Compiling " + xpath + " needs an XPath parser");
    }
}
