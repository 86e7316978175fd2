package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.NamespaceResolver;

/**
 * The XPath expression of an xs:field
 */
public class IdentityField extends IdentitySelector {

    /**
     * Create a field from its XPath text, namespace context and xpathDefaultNamespace
     */
    public IdentityField(EnterpriseConfiguration config, String xpath, NamespaceResolver namespaceContext,
                         String defaultNamespace) {
        super(config, xpath, namespaceContext, defaultNamespace);
    }

    /**
     * Get the static cardinality of the compiled expression
     */
    public int getCardinality(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) {
        // getSelection always throws UnsupportedOperationException, so this method always throws
        // too. Its parameters are not used.
        return getSelection().getCardinality();
    }
}
