package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;

/**
 * The XPath expression of an xs:selector with its namespace context, read as the restricted paths
 * that selectors and fields use. Compiling it into an engine Expression needs an XPath parser,
 * which this build does not have.
 */
public class IdentitySelector extends SchemaStructure {

    private final String xpath;
    private final NamespaceResolver namespaceContext;
    private final String defaultNamespace;

    /**
     * Create a selector from its XPath text, namespace context and xpathDefaultNamespace
     */
    public IdentitySelector(EnterpriseConfiguration config, String xpath, NamespaceResolver namespaceContext,
                            String defaultNamespace) {
        setConfiguration(config);
        this.xpath = xpath;
        this.namespaceContext = namespaceContext;
        this.defaultNamespace = defaultNamespace;
    }

    /**
     * Get the XPath expression as written
     */
    public String getXPath() {
        return xpath;
    }

    /**
     * Get the namespaces in scope on the element holding the expression
     */
    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Get the default namespace for element names in the expression
     */
    public String getXPathDefaultNamespace() {
        return defaultNamespace;
    }

    /**
     * Get the URI of the schema document holding the expression
     */
    public String getSchemaDocumentURI() {
        return getSystemId();
    }

    /**
     * Get the alternatives of the path (the restricted XPath of selectors and fields), each a list
     * of steps: "." (self), "//" (descendants or self, from a leading ".//"), "*", "@*", an element
     * name or "@" and an attribute name, names in Clark notation
     */
    public List<List<String>> getPaths() {
        List<List<String>> paths = new ArrayList<List<String>>();
        // Each alternative separated by "|" becomes its own list of steps.
        for (String alternative : xpath.split("\\|")) {
            List<String> steps = new ArrayList<String>();
            String path = alternative.trim();
            // Only a leading ".//" becomes the "//" step. The rest of the path is split on "/".
            if (path.startsWith(".//")) {
                steps.add("//");
                path = path.substring(3);
            }
            for (String step : path.split("/")) {
                // The child:: axis is dropped and attribute:: becomes "@", so both spellings give
                // the same step.
                step = step.trim().replaceFirst("^child::", "").replaceFirst("^attribute::", "@");
                boolean attribute = step.startsWith("@");
                String name = attribute ? step.substring(1).trim() : step;
                int colon = name.indexOf(':');
                if (!name.equals(".") && !name.equals("*")) {
                    String uri = colon >= 0 ? namespaceContext.getURIForPrefix(name.substring(0, colon), false)
                            : attribute ? "" : defaultNamespace;
                    // With prefix p bound to U, "p:item" becomes "{U}item". "." and "*" are kept
                    // as written, so "@*" stays "@*".
                    name = new StructuredQName("", String.valueOf(uri), name.substring(colon + 1)).getClarkName();
                }
                steps.add(attribute ? "@" + name : name);
            }
            paths.add(steps);
        }
        return paths;
    }

    /**
     * Get the compiled expression
     */
    public Expression getSelection() {
        // Always throws, whatever the expression.
        throw new UnsupportedOperationException("Compiling " + xpath + " needs an XPath parser");
    }
}
