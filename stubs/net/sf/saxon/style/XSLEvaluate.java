// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.value.SequenceType;

public class XSLEvaluate {

    private final Compilation compilation;
    private final Expression target;
    private final SequenceType requiredType;
    private final Expression contextItem;
    private final Expression baseUri;
    private final Expression namespaceContext;
    private final Expression schemaAware;
    private final Expression withParams;
    private final WithParam[] withParamInstructions;
    private final String defaultXPathNamespace;

    public XSLEvaluate(Compilation compilation, Expression target, SequenceType requiredType, Expression contextItem,
                       Expression baseUri, Expression namespaceContext, Expression schemaAware, Expression withParams,
                       WithParam[] withParamInstructions, String defaultXPathNamespace) {
        this.compilation = compilation;
        this.target = target;
        this.requiredType = requiredType;
        this.contextItem = contextItem;
        this.baseUri = baseUri;
        this.namespaceContext = namespaceContext;
        this.schemaAware = schemaAware;
        this.withParams = withParams;
        this.withParamInstructions = withParamInstructions;
        this.defaultXPathNamespace = defaultXPathNamespace;
    }

    public Compilation getCompilation() {
        return compilation;
    }

    public Expression getTargetExpression() {
        return target;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public Expression getContextItemExpression() {
        return contextItem;
    }

    public Expression getBaseUriExpression() {
        return baseUri;
    }

    public Expression getNamespaceContextExpression() {
        return namespaceContext;
    }

    public Expression getSchemaAwareExpression() {
        return schemaAware;
    }

    public Expression getWithParamsExpression() {
        return withParams;
    }

    /**
     * All four arguments are ignored, and a copy of the array given to the constructor is
     * returned, unlike Saxon, where this compiles the element's own with-param children.
     */
    public WithParam[] getWithParamInstructions(Expression parent, Compilation compilation, ComponentDeclaration decl,
                                                boolean rebinding) {
        return withParamInstructions.clone();
    }

    public String getDefaultXPathNamespace() {
        return defaultXPathNamespace;
    }
}
