// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;

public class Optimizer {

    protected final Configuration config;
    private OptimizerOptions optimizerOptions = OptimizerOptions.FULL_EE_OPTIMIZATION;

    public Optimizer(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setOptimizerOptions(OptimizerOptions options) {
        optimizerOptions = options;
    }

    public Expression compileToByteCode(ICompilerService compilerService, Expression exp, String objectName, int evaluationMethods) {
        return null;
    }

    public boolean isOptionSet(int option) {
        return optimizerOptions.isSet(option);
    }

    public void trace(String message, Expression exp) {
        if (config.getBooleanProperty("http://saxon.sf.net/feature/trace-optimizer-decisions")) {
            config.getLogger().info("OPT : " + message + (exp == null ? "" : exp.getExpressionName()));
        }
    }

    public Expression optimizeGeneralComparison(ExpressionVisitor visitor, GeneralComparison gc,
                                                boolean backwardsCompatible, ContextItemStaticInfo contextItemType) {
        return gc;
    }

    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo cisi, Expression select)
            throws XPathException {
        return null;
    }

    public void makeCopyOperationsExplicit(Expression parent, Operand child) throws XPathException {
    }

    public void checkStreamability(XSLTemplate sourceTemplate, TemplateRule compiledTemplate) throws XPathException {
    }

    public void assessFunctionStreamability(XSLFunction sourceFunction, UserFunction compiledFunction) throws XPathException {
    }

    public Expression optimizeForExpressionForStreaming(ForExpression expr) throws XPathException {
        return expr;
    }

    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        return expr;
    }

    public Expression convertPathExpressionToKey(SlashExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        return null;
    }

    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand,
                                       boolean contextIsDoc) {
        return f;
    }

    public FilterExpression convertToFilterExpression(SlashExpression pathExp, TypeHierarchy th) throws XPathException {
        return null;
    }

    public int isIndexableFilter(Expression filter) {
        return 0;
    }

    public Sequence makeIndexedValue(SequenceIterator iter) throws XPathException {
        return SequenceExtent.makeSequenceExtent(iter);
    }

    public Sequence evaluateStreamingArgument(Expression expr, XPathContext context) throws XPathException {
        return ExpressionTool.eagerEvaluate(expr, context);
    }

    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, SlashExpression path) throws XPathException {
        return sorter;
    }

    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor,
                                            ContextItemStaticInfo contextItemType) {
        return functionCall;
    }

    public Expression trySwitch(Choose choose) {
        return choose;
    }

    public Expression tryGeneralComparison(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType,
                                           OrExpression orExpr) throws XPathException {
        return orExpr;
    }

    public Expression promoteExpressionsToGlobal(Expression exp, GlobalVariableManager globalVariableManager,
                                                 ExpressionVisitor visitor) throws XPathException {
        return null;
    }

    public Expression eliminateCommonSubexpressions(Expression exp) {
        return exp;
    }

    public Expression generateMultithreadedInstruction(Expression instruction) {
        return instruction;
    }

    public Expression makeByteCodeCandidate(ExpressionOwner owner, Expression exp, String objectName) {
        return exp;
    }

    public void injectByteCodeCandidates(Expression exp) throws XPathException {
    }

    public Expression optimizeNumberInstruction(NumberInstruction ni, ContextItemStaticInfo contextInfo) {
        return null;
    }
}
