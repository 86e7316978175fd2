/*
 * A switch evaluates its subject once, turns the atomic result into an AtomicMatchKey using the
 * switch's collation and the context's implicit timezone, and looks that key up in a hash map of
 * case operands, falling back to the default action when the subject is empty or no key matches.
 * SwitchCaseInfo gathers case values and actions in parallel lists; its makeIndex must succeed
 * before the first constructor reads its index, original values, subject, default and collation.
 * The evaluateItem, iterate, process and processLeavingTail methods all follow this same lookup
 * path. Copies share the original-value map but get fresh copies of every case action.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * An expression that evaluates a subject expression to an atomic value and selects
 * one of a set of actions by looking up that value in a map of case values; if no case
 * matches (or the subject is empty), a default action is evaluated.
 */
public class SwitchExpression extends Expression implements TailCallReturner {

    /**
     * Its role, SUBJECT, requires a single atomic value; each evaluation method reads it with
     * evaluateItem and casts the result to AtomicValue.
     */
    private Operand subjectOp;
    /**
     * Keyed by comparison key rather than by the value itself, so a subject matches any case whose
     * value yields an equal key under the same collation.
     */
    private Map<AtomicMatchKey, Operand> map;
    /**
     * Maps each key back to the literal value it came from; only export reads it, because a key
     * cannot be written out as a literal.
     */
    private Map<AtomicMatchKey, AtomicValue> originalValues;
    private Operand defaultActionOp;
    private StringCollator collation;
    /**
     * Only stored and reported by the accessors below; no evaluation path reads it.
     */
    private boolean isInstruction;
    /**
     * Marks the subject as absorbed and required to be a single atomic value.
     */
    public final static OperandRole SUBJECT =
            new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);

    /**
     * Constructor: make a switch expression where the case conditions are all atomic values
     *
     * @param switchCaseInfo the cases
     */

    public SwitchExpression(SwitchCaseInfo switchCaseInfo) {
        // The map is kept by reference, not copied.
        originalValues = switchCaseInfo.originalValues;
        subjectOp = new Operand(this, switchCaseInfo.commonlhs, SUBJECT);
        map = new HashMap<AtomicMatchKey, Operand>(switchCaseInfo.index.size());
        for (Map.Entry<AtomicMatchKey, Expression> entry : switchCaseInfo.index.entrySet()) {
            // Each case action is wrapped as an operand with the same focus as the switch.
            map.put(entry.getKey(), new Operand(this, entry.getValue(), OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, switchCaseInfo.defaultAction, OperandRole.SAME_FOCUS_ACTION);
        collation = switchCaseInfo.collation;
    }

    /**
     * Used by copy: the subject and default are taken as given, while every case action is copied
     * with a fresh RebindingMap so the new switch shares no case subtree with the source map.
     */
    public SwitchExpression(Expression commonlhs, Map<AtomicMatchKey, Operand> cases, Expression otherwise,
                            StringCollator collation) {
        subjectOp = new Operand(this, commonlhs, SUBJECT);
        map = new HashMap<AtomicMatchKey, Operand>(cases.size());
        for (Map.Entry<AtomicMatchKey, Operand> entry : cases.entrySet()) {
            map.put(entry.getKey(),
                    new Operand(this,
                                entry.getValue().getChildExpression().copy(new RebindingMap()),
                                OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, otherwise, OperandRole.SAME_FOCUS_ACTION);
        this.collation = collation;
    }

    public void setInstruction(boolean inst) {
        isInstruction = inst;
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public Expression getSubjectExpression() {
        return subjectOp.getChildExpression();
    }

    public Map<AtomicMatchKey, Operand> getCaseMap() {
        return map;
    }

    public Expression getOtherwiseExpression() {
        return defaultActionOp.getChildExpression();
    }

    /**
     * A new list is built on each call: subject, then default, then the cases in HashMap iteration
     * order, which is unspecified.
     */
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>();
        list.add(subjectOp);
        list.add(defaultActionOp);
        for (Operand operand : map.values()) {
            list.add(operand);
        }
        return list;
    }

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Determine the cardinality of the expression
     */
    protected int computeCardinality() {
        // Starts from the default's cardinality and unions in each case; e.g. a default of
        // exactly-one and a case of zero-or-one gives zero-or-one.
        int card = getOtherwiseExpression().getCardinality();
        for (Operand action : map.values()) {
            card = Cardinality.union(card, action.getChildExpression().getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                // already zero-or-more: no further rounds in this loop will change the result
                return card;
            }
        }
        return card;
    }

    /**
     * Answers false for every switch, opting it out of common-subexpression extraction.
     */
    public boolean allowExtractingCommonSubexpressions() {
        return false;
    }

    /**
     * Subject and default are copied with the caller's rebindings; case actions are copied inside
     * the constructor, and originalValues is shared with this switch.
     */
    public Expression copy(RebindingMap rebindings) {
        SwitchExpression s2 = new SwitchExpression(
                getSubjectExpression().copy(rebindings),
                map,
                getOtherwiseExpression().copy(rebindings),
                collation);
        s2.originalValues = originalValues;
        return s2;
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("switch", this);
        // Compared by identity with the codepoint collator singleton, so the attribute is left out
        // only for that exact instance.
        if (collation != CodepointCollator.getInstance()) {
            out.emitAttribute("coll", collation.getCollationURI());
        }

        out.setChildRole("value");
        getSubjectExpression().export(out);

        // Cases are written in keySet order, each as its original literal followed by its action.
        for (AtomicMatchKey key : map.keySet()) {
            out.startElement("case", this);
            Literal.exportAtomicValue(originalValues.get(key), out);
            map.get(key).getChildExpression().export(out);
            out.endElement();
        }
        out.setChildRole("default");
        getOtherwiseExpression().export(out);
        out.endElement();
    }

    /*@Nullable*/
    public ItemType getItemType() {
        // Folds the common supertype over the default and every case; e.g. a default of xs:integer
        // and a case of xs:string widen to a type covering both.
        ItemType type = getOtherwiseExpression().getItemType();
        Iterator actions = map.values().iterator();
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        while (actions.hasNext()) {
            Expression action = ((Operand) actions.next()).getChildExpression();
            type = Type.getCommonSuperType(type, action.getItemType(), th);
        }
        return type;
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        for (Map.Entry<AtomicMatchKey, Operand> entry : map.entrySet()) {
            Operand o = entry.getValue();
            Expression e2 = o.getChildExpression().unordered(retainAllNodes, forStreaming);
            // The operand is reset only when unordered returned a different expression; the
            // default below is reset unconditionally.
            if (e2 != entry.getValue().getChildExpression()) {
                o.setChildExpression(e2);
            }
        }
        defaultActionOp.setChildExpression(getOtherwiseExpression().unordered(retainAllNodes, forStreaming));
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Implement the evaluate() methods: using AtomicMatchKey, all cases of matching
    // atomic values are handled by the same logic.
    ///////////////////////////////////////////////////////////////////////////////

    public Item evaluateItem(XPathContext context) throws XPathException {
        // An empty subject gives a null item here and selects the default; the key below depends
        // on the context's implicit timezone, so timezone-less date and time values are matched
        // under it.
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().evaluateItem(context);
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Operand action = map.get(key);
        if (action == null) {
            return getOtherwiseExpression().evaluateItem(context);
        }
        return action.getChildExpression().evaluateItem(context);
    }

    /**
     * Same selection as evaluateItem, but the chosen branch is iterated so a multi-item result is
     * not collapsed.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().iterate(context);
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(
                false, collation, context.getImplicitTimezone());
        Operand action = map.get(key);
        if (action == null) {
            return getOtherwiseExpression().iterate(context);
        }
        return action.getChildExpression().iterate(context);
    }

    /**
     * Same selection again, with the chosen branch writing its output through process.
     */
    public void process(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            getOtherwiseExpression().process(context);
        } else {
            AtomicMatchKey key = subjectValue.getXPathComparable(
                    false, collation, context.getImplicitTimezone());
            Operand action = map.get(key);
            if (action == null) {
                getOtherwiseExpression().process(context);
            } else {
                action.getChildExpression().process(context);
            }
        }
    }

    /**
     * Returns whatever pending tail call the chosen branch leaves, letting the caller unwind it
     * rather than deepen the stack.
     */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return doTailCall(getOtherwiseExpression(), context);
        } else {
            AtomicMatchKey key = subjectValue.getXPathComparable(
                    false, collation, context.getImplicitTimezone());
            Operand action = map.get(key);
            if (action == null) {
                return doTailCall(getOtherwiseExpression(), context);
            } else {
                return doTailCall(action.getChildExpression(), context);
            }
        }

    }

    /**
     * A branch that can return a tail call is delegated to; any other branch is processed at once
     * and null is returned, meaning no tail call is pending.
     */
    private TailCall doTailCall(Expression expr, XPathContext context) throws XPathException {
        if (expr instanceof TailCallReturner) {
            return ((TailCallReturner) expr).processLeavingTail(context);
        } else {
            expr.process(context);
            return null;
        }
    }

    /**
     * All three modes are supported, matching the evaluateItem, iterate and process methods above.
     */
    public int getImplementationMethod() {
        return Expression.PROCESS_METHOD | Expression.EVALUATE_METHOD | Expression.ITERATE_METHOD;
    }

    public String getExpressionName() {
        return "switch";
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner class holding information about the set of cases
    ////////////////////////////////////////////////////////////////////////////////

    public static class SwitchCaseInfo {
        /**
         * Built by makeIndex; for each key holds the first action whose value produced it.
         */
        public HashMap<AtomicMatchKey, Expression> index = new HashMap<AtomicMatchKey, Expression>();
        public HashMap<AtomicMatchKey, AtomicValue> originalValues = new HashMap<AtomicMatchKey, AtomicValue>();
        public Expression commonlhs = null;
        public BuiltInAtomicType commontype = null;
        public StringCollator collation = null;
        /**
         * values and actions are parallel lists: the action at index i belongs to the value at
         * index i, so actions must be at least as long as values.
         */
        public List<AtomicValue> values = new ArrayList<AtomicValue>();
        public List<Expression> actions = new ArrayList<Expression>();
        public Expression defaultAction = null;

        /**
         * Build index of conditions for a Switch expression
         *
         * @return true on success, false if there was something non-static that made
         *         it impossible to evaluate the conditions statically.
         */
        public boolean makeIndex() {
            // Example: values [1, 2, 1] with actions [A, B, C] give an index {key(1) -> A, key(2)
            // -> B}; C is never selected.
            for (int i = 0; i < values.size(); i++) {
                AtomicValue value = values.get(i);
                Expression action = actions.get(i);
                try {
                    AtomicMatchKey key = value.getXPathComparable(
                            false, collation, Integer.MAX_VALUE);
                    // A value that yields no key cannot be indexed, so the whole switch is
                    // rejected.
                    if (key == null) {
                        return false;
                    }
                    if (index.get(key) == null) {
                        // if multiple values are equal, only the first key will trigger its branch
                        index.put(key, action);
                        originalValues.put(key, value);
                    }
                } catch (NoDynamicContextException e) {
                    // A value whose key needs dynamic context ends the build with false, leaving
                    // the index only partly filled.
                    return false;
                }
            }
            return true;
        }

    }
}
