package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.value.SequenceType;

/**
 * The compiled xsl:evaluate instruction: the expression that gives the XPath text to evaluate at
 * run time, the required type of the result, and the expressions for the context item, base URI,
 * namespace context, schema awareness and parameters.
 */
public class EvaluateInstr extends Expression {

    /**
     * The attribute expressions and the required type are fixed at construction; only the
     * parameters and the default namespace are set later.
     */
    private final Expression xpath;
    private final SequenceType requiredType;
    private final Expression contextItem;
    private final Expression baseUri;
    private final Expression namespaceContext;
    private final Expression schemaAware;
    /**
     * Null until setActualParams is called.
     */
    private WithParam[] actualParams;
    private Expression dynamicParams;
    /**
     * Null until setDefaultXPathNamespace is called.
     */
    private String defaultXPathNamespace;

    /**
     * Create the instruction from the expressions of its attributes.
     */
    public EvaluateInstr(Expression xpath, SequenceType requiredType, Expression contextItem, Expression baseUri,
                         Expression namespaceContext, Expression schemaAware) {
        this.xpath = xpath;
        this.requiredType = requiredType;
        this.contextItem = contextItem;
        this.baseUri = baseUri;
        this.namespaceContext = namespaceContext;
        this.schemaAware = schemaAware;
    }

    /**
     * Set the parameters given by xsl:with-param children.
     */
    public void setActualParams(WithParam[] params) {
        // The array is kept as passed, not copied.
        actualParams = params;
    }

    /**
     * Set the expression of the with-params attribute: a map of further parameters.
     */
    public void setDynamicParams(Expression params) {
        // Null until this is called, and then a map-valued expression.
        dynamicParams = params;
    }

    /**
     * Set the default namespace for element names in the evaluated expression.
     */
    public void setDefaultXPathNamespace(String uri) {
        defaultXPathNamespace = uri;
    }
}
