package com.welromex.ee.bytecode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An expression whose evaluation runs a generated class. Its static properties are those of the
 * original expression, which also serves the modes the class was not generated for.
 */
public class CompiledExpression extends Expression {

    private final Expression original;
    private final GeneratedCode code;
    private String className;

    /**
     * Wrap the generated code of an expression
     * @param original the expression that was compiled
     * @param code an instance of the generated class
     */
    public CompiledExpression(Expression original, GeneratedCode code) {
        this.original = original;
        this.code = code;
        // This writes into the generated instance, so one GeneratedCode instance should be wrapped
        // for only one expression.
        code.expression = original;
        // Errors raised here then report the source location of the original expression.
        ExpressionTool.copyLocationInfo(original, this);
    }

    /**
     * Set the name of the generated class
     * @param className the class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Get the static cardinality, that of the original expression
     * @return the cardinality
     */
    public int getCardinality() {
        // The static properties come from the original, so the generated code must produce results
        // that fit its cardinality and item type.
        return original.getCardinality();
    }

    /**
     * Get the static item type, that of the original expression
     * @return the item type
     */
    public ItemType getItemType() {
        return original.getItemType();
    }

    /**
     * Evaluate as a single item, by the generated class
     * @param context the dynamic context
     * @return the item, or null if the result is empty
     * @throws XPathException if a dynamic error occurs
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        // Each mode delegates directly with no conversion, so what the generated code returns,
        // including null for empty, is passed through as is.
        return code.evaluateItem(context);
    }

    /**
     * Evaluate as a sequence, by the generated class
     * @param context the dynamic context
     * @return an iterator over the result
     * @throws XPathException if a dynamic error occurs
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return code.iterate(context);
    }

    /**
     * Write the result to the context's receiver, by the generated class
     * @param context the dynamic context
     * @throws XPathException if a dynamic error occurs
     */
    public void process(XPathContext context) throws XPathException {
        code.process(context);
    }

    /**
     * Get the effective boolean value, by the generated class
     * @param context the dynamic context
     * @return the effective boolean value
     * @throws XPathException if a dynamic error occurs
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return code.effectiveBooleanValue(context);
    }
}
