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
        code.expression = original;
        ExpressionTool.copyLocationInfo(original, this);
    }

    /**
     * Set the name of the generated class
     * @param className the class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    public int getCardinality() {
        return original.getCardinality();
    }

    public ItemType getItemType() {
        return original.getItemType();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return code.evaluateItem(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return code.iterate(context);
    }

    public void process(XPathContext context) throws XPathException {
        code.process(context);
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return code.effectiveBooleanValue(context);
    }
}
