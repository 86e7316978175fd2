package com.welromex.ee.optim;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;

import java.util.IdentityHashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * The GlobalExtractor is a class that analyzes an expression sub-tree, and
 * extracts those sub-expressions that are loop-independent, allocating them
 * as global variables and replacing the original expressions with variable
 * references.
 */

public class GlobalExtractor {

    private Expression root;
    private GlobalVariableManager globalVariableManager;
    private ExpressionVisitor visitor;
    private IdentityHashMap<Expression, String> ineligibles = new IdentityHashMap<Expression, String>();
    private boolean tracing;

    public final static int COST_THRESHOLD = 3;

    public GlobalExtractor(Expression root, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor) {
        this.root = root;
        this.globalVariableManager = globalVariableManager;
        this.visitor = visitor;
        tracing = visitor.getConfiguration().getBooleanProperty("http://saxon.sf.net/feature/trace-optimizer-decisions");
    }

    /**
     * Find expressions that can be extracted safely from the root expression,
     * and allocate them as global variables.
     */

    public Expression extractGlobals() throws XPathException {
        markIneligibleExpressions(root);
        return processTree(root);
    }

    /**
     * Mark those expressions that may not be extracted to global variables.
     * Some are marked individually as not eligible for extraction (together with their
     * ancestors); others, such as lazily-evaluated let expressions, try/catch expressions,
     * branches of a conditional, and very cheap expressions, are marked as ineligible
     * along with their whole subtree.
     * @param expr an expression in the subtree under consideration
     * @return the computed cost of the expression (currently imprecise) for comparison
     * against a threshold: it makes no sense to extract very cheap expressions.
     */

    private int markIneligibleExpressions(Expression expr) {
        // A let that must be evaluated lazily is left whole: lifting part of it into an eagerly
        // evaluated global could force evaluation the let was meant to defer or skip.
        if (expr instanceof LetExpression && ((LetExpression)expr).isNeedsLazyEvaluation()) {
            markSubtreeIneligible(expr);
            // 100 stands for "expensive enough" so that the cost-threshold test in the caller
            // never re-marks this node; the mark it already has is "all" either way.
            return 100;
        }
        // 0x400 is the only dependency bit that does not prevent extraction
        if (!expr.isLiftable() || expr instanceof StreamInstr ||
                (expr.getDependencies() & ~0x400) != 0) {
            // A node that cannot move pins every ancestor too, because an ancestor lifted as a
            // unit would carry this node with it; descendants are still visited and may be
            // extracted on their own.
            markAncestorsIneligible(expr);
        } else if (expr instanceof TryCatch) {
            markSubtreeIneligible(expr);
            return 100;
        }
        // A branch of a conditional may never be evaluated, so extracting it into a global could
        // raise an error or do work the original expression would have skipped.
        if (expr.getParentExpression() instanceof Choose) {
            Operand parentOperand = ExpressionTool.findOperand(expr.getParentExpression(), expr);
            if (parentOperand.isInChoiceGroup()) {
                markSubtreeIneligible(expr);
                return 100;
            }
        }
        // Cost is the node's own net cost plus the costs of all its operands, computed bottom-up,
        // so children are marked before the parent's total is known.
        int cost = expr.getNetCost();
        for (Operand operand : expr.operands()) {
            cost += markIneligibleExpressions(operand.getChildExpression());
        }
        // With a threshold of 3, a subtree costing 2 stays in place: a variable reference would
        // cost about as much as the expression it replaces.
        if (cost < COST_THRESHOLD) {
            markSubtreeIneligible(expr);
        }
        return cost;
    }

    /**
     * Mark an expression and all its ancestors as ineligible for extraction
     * @param expr the expression that is not eligible for extraction; its ancestors
     *             are marked as not eligible either, unless they already carry a mark.
     */

    private void markAncestorsIneligible(Expression expr) {
        while (true) {
            // An existing mark is kept, so an "all" set on a subtree earlier is not downgraded to
            // "this".
            if (ineligibles.get(expr) == null) {
                ineligibles.put(expr, "this");
            }
            Expression parent = expr.getParentExpression();
            if (parent == null) {
                break;
            } else {
                expr = parent;
            }
        }
    }

    /**
     * Mark all the expressions in an expression tree as ineligible for
     * extraction as global variables.
     * @param expr the root of the subtree that is not eligible
     */

    private void markSubtreeIneligible(Expression expr) {
        // Overwrites any earlier "this" mark, so the whole subtree is skipped by processTree.
        ineligibles.put(expr, "all");
    }

    /**
     * Process the expression tree, replacing eligible expressions with GlobalVariableReference nodes.
     * @param expr the root of the subtree to be processed
     * @return the result of processing the subtree rooted at this node
     * @throws XPathException if anything goes wrong
     */

    private Expression processTree(Expression expr) throws XPathException {
        // No mark means this node and everything under it is eligible, so the largest eligible
        // subtree is lifted whole and its descendants are not visited.
        String label = ineligibles.get(expr);
        if (label == null) {
            return promoteToGlobal(expr);
        } else if (label.equals("all")) {
            return expr;
        } else if (label.equals("this")) {
            // "this" means the node stays but some children may still be lifted, so each operand
            // is processed and replaced in place.
            for (Operand operand : expr.operands()) {
                operand.setChildExpression(processTree(operand.getChildExpression()));
            }
            return expr;
        } else {
            // Only "all" and "this" are ever stored, so any other label means the map has been
            // corrupted.
            throw new IllegalStateException();
        }
    }

    /**
     * Replace an expression by a reference to a global variable
     * @param expr the expression that is to be replaced
     * @return a reference to a global variable whose value is the expression
     * @throws XPathException if anything goes wrong
     */

    private Expression promoteToGlobal(Expression expr) throws XPathException {
        // An equivalent expression already lifted is shared rather than creating a second global
        // with the same value.
        GlobalVariable v = globalVariableManager.getEquivalentVariable(expr);
        if (v != null) {
            // reuse an existing global variable for an equivalent expression
            GlobalVariableReference ref = new GlobalVariableReference(v);
            SequenceType type = SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality());
            // The reference is given the expression's own type and properties, so replacing it
            // does not loosen static type information seen by its parent.
            ref.setStaticType(type, null, expr.getSpecialProperties() | StaticProperty.NON_CREATIVE);
            ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
            return ref;
        }
        RetainedStaticContext rsc = expr.getRetainedStaticContext();
        GlobalVariable gvd = new GlobalVariable();
        gvd.setPackageData(rsc.getPackageData());
        gvd.setSystemId(expr.getLocation().getSystemId());
        gvd.setLineNumber(expr.getLocation().getLineNumber());
        gvd.setRequiredType(SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality()));
        gvd.setSelectExpression(expr);
        // The expression's static context is set again on the expression after it becomes the
        // variable's select expression.
        expr.setRetainedStaticContext(rsc);
        // The local name uses the declaration's hash code so that each generated variable gets a
        // distinct name within this namespace.
        StructuredQName varName = new StructuredQName("vv", "http://saxon.sf.net/generated-variable",
                                                      "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        globalVariableManager.addGlobalVariable(gvd);
        GlobalVariableReference ref = new GlobalVariableReference(gvd);
        // A global value does not depend on the streamed input, so the reference is marked
        // grounded and motionless for streamability analysis.
        Streamability.setPostureAndSweep(ref, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
        gvd.registerReference(ref);
        gvd.typeCheck(visitor);

        // Locals bound inside the lifted expression now need slots in the global variable's own
        // frame, numbered from 0, instead of the enclosing frame.
        SlotManager localSlotManager = visitor.getConfiguration().makeSlotManager();
        int slots = ExpressionTool.allocateSlots(expr, 0, localSlotManager);
        // A frame is attached only when at least one local slot was allocated.
        if (slots > 0) {
            gvd.setContainsLocals(localSlotManager);
        }

        gvd.init(expr, varName);

        if (tracing) {
            Logger err = visitor.getConfiguration().getLogger();
            err.info("OPT : At line " + expr.getLocation().getLineNumber() + " of " + expr.getLocation().getSystemId());
            err.info("OPT : Extracted global variable " + varName.getDisplayName() + " := " + expr.toString());
        }

        return ref;
    }
}
