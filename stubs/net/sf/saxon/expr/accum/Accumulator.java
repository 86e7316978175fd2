// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.accum;

import com.welromex.ee.stream.om.FleetingDocumentNode;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class Accumulator {

    private StructuredQName accumulatorName;
    private SimpleMode preDescentRules;
    private SimpleMode postDescentRules;
    private Expression initialValueExpression;

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public void setAccumulatorName(StructuredQName name) {
        accumulatorName = name;
    }

    /**
     * The declared type is dropped here, so no value is checked against it, unlike Saxon.
     */
    public void setType(SequenceType type) {
    }

    public void setPreDescentRules(SimpleMode rules) {
        preDescentRules = rules;
    }

    public void setPostDescentRules(SimpleMode rules) {
        postDescentRules = rules;
    }

    public void setInitialValueExpression(Expression exp) {
        initialValueExpression = exp;
    }

    public void setSlotManagerForInitialValueExpression(SlotManager map) {
    }

    public void setUniversallyApplicable(boolean universal) {
    }

    public void setDeclaringComponent(Component component) {
    }

    public Sequence evaluateInitialValue(XPathContext context) throws XPathException {
        return SequenceExtent.makeSequenceExtent(initialValueExpression.iterate(context));
    }

    public Sequence applyRules(NodeInfo node, boolean postDescent, Sequence value, XPathContext context) throws XPathException {
        SimpleMode rules = postDescent ? postDescentRules : preDescentRules;
        Rule rule = rules == null ? null : rules.getRule(node, context);
        if (rule == null) {
            return value;
        }
        XPathContextMajor c = context.newContext();
        c.setCurrentIterator(new ManualIterator(node, 1));
        c.setLocalVariable(0, value);
        return SequenceExtent.makeSequenceExtent(((AccumulatorRule) rule.getAction()).getNewValueExpression().iterate(c));
    }

    public Sequence getValue(NodeInfo node, boolean postDescent, XPathContext context) throws XPathException {
        NodeInfo root = node;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        if (root instanceof FleetingDocumentNode) {
            return ((FleetingDocumentNode) root).getAccumulatorWatchMap().get(this).getValue(node, postDescent);
        }
        // For trees other than a fleeting document, the rules are replayed from the root on every
        // call. Saxon instead computes a tree's accumulator values once and keeps them.
        Sequence[] value = {evaluateInitialValue(context)};
        walk(root, node, postDescent, value, context);
        return value[0];
    }

    private boolean walk(NodeInfo n, NodeInfo target, boolean postDescent, Sequence[] value, XPathContext context)
            throws XPathException {
        value[0] = applyRules(n, false, value[0], context);
        if (n == target && !postDescent) {
            return true;
        }
        AxisIterator children = n.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child = children.next(); child != null; child = children.next()) {
            if (walk(child, target, postDescent, value, context)) {
                return true;
            }
        }
        value[0] = applyRules(n, true, value[0], context);
        return n == target;
    }
}
