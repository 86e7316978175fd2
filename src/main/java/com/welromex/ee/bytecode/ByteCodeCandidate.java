package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The purpose of a ByteCodeCandidate expression is to defer the decision about whether
 * to generate bytecode until runtime. This allows the opportunity to selectively avoid
 * generating bytecode for expressions that have been executed only a small number of times.
 */
public class ByteCodeCandidate extends UnaryExpression {

    public static int GENERATED_COUNTER = 0;
    public static long GENERATION_TIMER = 0L;

    private String objectName;
    /**
     * After 100 calls the expression is compiled, unless setCountDown has been called first. The
     * value is decremented on every interpreted evaluation that is not in an early evaluation
     * context.
     */
    private long countDown = 100;   // the number of repeat executions needed before generating bytecode
    private ExpressionOwner owner;
    private NamespaceResolver namespaceResolver = null;
    private Expression targetExpression = null;
    private int id;
    private ByteCodeMonitor byteCodeMonitor;
    private static final AtomicInteger nextId = new AtomicInteger();

    /**
     * Create a byteCodeCandidate for a given expression
     * @param owner the owner of the expression
     * @param child the expression whose execution is to be profiled
     * @param objectName a Java class name to be used for the compiled code (for diagnostics)
     */

    public ByteCodeCandidate(ExpressionOwner owner, Expression child, String objectName) {
        super(child);
        this.owner = owner;
        this.objectName = objectName;
        // Ids come from a static counter shared by all threads. ByteCodeMonitor uses them as keys
        // for its statistics.
        this.id = nextId.getAndIncrement();
    }

    /**
     * Get the id of this Expression, allocated from a counter shared by all instances
     *
     * @return the numeric identifier of this expression
     */

    public int getId() {
        return id;
    }

    /**
     * Set the countdown (the number of repeat executions needed before generating bytecode)
     * @param val the countdown value
     */

    public void setCountDown(int val) {
        countDown = val;
    }

    /**
     * Get the countdown value (the number of executions before generating bytecode)
     * @return the countdown value
     */

    public long getCountDown() {
        return countDown;
    }

    @Override
    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    public void setByteCodeMonitor(ByteCodeMonitor monitor) {
        byteCodeMonitor = monitor;
    }

    /**
     * Optimize an expression
     *
     * @param visitor ExpressionVisitor
     * @param contextInfo information about the context item
     * @return the optimized expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any failure occurs
     */
    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // In streaming optimisation this wrapper is dropped, and the optimised base expression is
        // returned in its place.
        if (visitor.isOptimizeForStreaming()) {
            // bypass the optimization
            return getBaseExpression().optimize(visitor, contextInfo);
        } else {
            return super.optimize(visitor, contextInfo);
        }
    }

    /**
     * Export the expression structure. This delegates to the operand, so this wrapper
     * does not itself appear in the output
     *
     * @param out The expression presenter used to display the structure
     */

    public void export(ExpressionPresenter out) throws XPathException {
        getBaseExpression().export(out);
    }

    /**
     * Determine whether this operator is vacuous, that is, whether it is sure to deliver an
     * empty sequence
     *
     * @return true if this expression never delivers any items
     */

    public boolean isVacuousExpression() {
        return getBaseExpression().isVacuousExpression();
    }

    /**
     * Ask whether this expression is an updating expression as defined in the XQUery Update specification
     *
     * @return true if this is an updating expression
     */

    public boolean isUpdatingExpression() {
        return getBaseExpression().isUpdatingExpression();
    }

    public int getImplementationMethod() {
        return getBaseExpression().getImplementationMethod();
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     * @param rebindings
     */

    public Expression copy(RebindingMap rebindings) {
        // The countdown and any generated target are not copied, so a copy starts profiling afresh
        // from the default countdown.
        ByteCodeCandidate t = new ByteCodeCandidate(owner, getBaseExpression().copy(rebindings), objectName);
        ExpressionTool.copyLocationInfo(this, t);
        t.namespaceResolver = namespaceResolver;
         t.setByteCodeMonitor(byteCodeMonitor);
        return t;
    }

    /**
     * Return the effective boolean value of this expression in a given context
     * @param context The context in which the expression is to be evaluated
     * @return true if the expression has arity class one or many OR if the expression
     * has arity class zero and evaluates to something non-empty OR if the expression
     * has arity class one and evaluates to 'true' OR '1'
     * @throws XPathException  if a dynamic failure occurs during evaluation
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // The second argument selects the evaluation mode passed to bytecode generation. This one
        // uses 32; process uses 4, evaluateItem 1 and iterate 2.
        final Expression body = targetExpression(context, 32);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            boolean result = body.effectiveBooleanValue(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "ebv", time);
            return result;
        } else {
            return body.effectiveBooleanValue(context);
        }
    }

    /**
     * Run an expression in push mode
     * @param context The context in which the expression is to be evaluated
     * @throws XPathException
     *     if any failure occurs
     */
    public void process(XPathContext context) throws XPathException {
        final Expression body = targetExpression(context, PROCESS_METHOD);
        try {
            if (byteCodeMonitor != null) {
                long time = System.nanoTime();
                body.process(context);
                time = System.nanoTime() - time;
                byteCodeMonitor.logExecution(this, "process", time);
            } else {
                body.process(context);
            }
        } catch (XPathException e) {
            e.maybeSetLocation(getLocation());
            e.maybeSetContext(context);
            throw e;
        } catch (Exception ex) {
            // report an unexpected failure as an internal error, identifying the location of the
            // template rule that was being executed
            Location loc = getLocation();
            // For example, a failure at line 12 of module m.xsl gives "Internal error evaluating
            // template rule  at line 12 in module m.xsl".
            String message = "Internal error evaluating template rule " +
                (loc.getLineNumber()>0 ? " at line " + loc.getLineNumber() : "") +
                (loc.getSystemId()!=null ? " in module " + loc.getSystemId() : "");
            throw new RuntimeException(message, ex);
        }
    }

    // choose the expression to evaluate: the generated byte code once available, otherwise the interpreted expression
    private Expression targetExpression(XPathContext context, int evaluationMode) {
        // Once set, targetExpression never changes. Every later call returns it without touching
        // the countdown.
        if (targetExpression != null) {
            // If the target expression is already set, use it.
            return targetExpression;
        } else if (context instanceof EarlyEvaluationContext) {
            // If the context doesn't allow any optimization, give up now
            return getBaseExpression();
        } else {
            // If the countdown has reached zero, optimize the expression.
            // The countdown is decremented without synchronization; the target expression is
            // checked again once synchronized
            if (--countDown <= 0) {
                // Several threads may pass the countdown test together; only the first to hold the
                // lock does the generation.
                synchronized (this) {
                    // But now, while synchronized, we can test and update the targetExpression safely, ensuring
                    // that it gets set to a non-null value only once.
                    if (targetExpression != null) {
                        return targetExpression;
                    }
                    Configuration config = context.getConfiguration();
                    // If generation is refused or fails, the base expression becomes the permanent
                    // target, so compilation is attempted at most once.
                    if (config.isGenerateByteCode(50)) {
                        long startTime = 0;
                        if (byteCodeMonitor != null) {
                            startTime = System.nanoTime();
                            if (config.isTiming()) {
                            config.getLogger().info("Generating hotspot byte code for {" +
                                    getBaseExpression().toShortString() +
                                    "} at " + getBaseExpression().getLocation().getSystemId() + "#" + getBaseExpression().getLocation().getLineNumber());
                            }
                        }
                        Optimizer optimizer = config.obtainOptimizer();
                        CompilerService compilerService = (CompilerService) context.getController().getExecutable().obtainCompilerService();
                        Expression body = getBaseExpression();
                        Expression compiled;
                        // Compiles only the base expression; this wrapper is not part of the
                        // generated code.
                        compiled = optimizer.compileToByteCode(compilerService, body, objectName, evaluationMode);
                        if (byteCodeMonitor != null && compiled != null) {
                            long totalTime = (System.nanoTime() - startTime);
                            byteCodeMonitor.logCompilation(this, totalTime);
                        }
                        if (compiled != null) {
                            targetExpression = compiled;
                        } else {
                            // generation failed: keep using the interpreted expression
                            targetExpression = body;
                        }
                    } else {
                        // don't attempt generation again
                        targetExpression = getBaseExpression();
                    }
                }
                return targetExpression;
            } else {
                return getBaseExpression();
            }
        }
    }
    /**
     * Evaluate this operator in a singleton context
     * @param context The context in which the expression is to be evaluated
     * @return the item that is the result of evaluating the expression; or null if the result is an
     * empty sequence
     * @throws XPathException  if a dynamic failure occurs during evaluation
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        final Expression body = targetExpression(context, EVALUATE_METHOD);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            Item item = body.evaluateItem(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "eval", time);
            return item;
        } else {
            return body.evaluateItem(context);
        }
    }

    /**
     * Return an Iterator to iterate over the values of a sequence. The value of every
     * expression can be regarded as a sequence, so this method is supported for all
     * expressions.
     *
     * @param context The context in which the expression is to be evaluated
     * @return a SequenceIterator that can be used to iterate over the result
     *         of the expression
     * @throws net.sf.saxon.trans.XPathException
     *          if any dynamic error occurs evaluating the
     *          expression
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        final Expression body = targetExpression(context, ITERATE_METHOD);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            SequenceIterator iter = body.iterate(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "iterate", time);
            return iter;
        } else {
            return body.iterate(context);
        }
    }

    /**
     * Get the name to be used for the compiled byte code code.
     *
     * @return the string "bytecode"
     */
    @Override
    public String getExpressionName() {
        return "bytecode";
    }


}
