package com.welromex.ee.bytecode;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Superclass of every class generated for an expression. The generated class overrides the modes
 * it was compiled for; the others evaluate the original expression by interpretation.
 */
public class GeneratedCode {

    protected Configuration config;
    /**
     * Package-private, so it is set from within this package. Every mode the generated class does
     * not override reads it, so it must be set before such a mode runs.
     */
    Expression expression;

    /**
     * Set the configuration
     * @param config the configuration
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Evaluate the expression as a single item
     * @param context the dynamic context
     * @return the item, or null if the result is empty
     * @throws XPathException if a dynamic error occurs
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        // Interpreted route for a class not compiled for the item mode; the other three modes fall
        // back the same way.
        return expression.evaluateItem(context);
    }

    /**
     * Evaluate the expression as a sequence
     * @param context the dynamic context
     * @return an iterator over the result
     * @throws XPathException if a dynamic error occurs
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return expression.iterate(context);
    }

    /**
     * Write the result of the expression to the context's receiver
     * @param context the dynamic context
     * @throws XPathException if a dynamic error occurs
     */
    public void process(XPathContext context) throws XPathException {
        expression.process(context);
    }

    /**
     * Get the effective boolean value of the expression
     * @param context the dynamic context
     * @return the effective boolean value
     * @throws XPathException if a dynamic error occurs
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return expression.effectiveBooleanValue(context);
    }
}
