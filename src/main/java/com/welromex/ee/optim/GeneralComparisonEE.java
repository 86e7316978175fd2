/*
 * Evaluates an XPath general comparison and adds two paths to the inherited behaviour. At
 * optimization time, an equality test whose operand is a many-valued reference to an indexed
 * let-variable is replaced by a type-checked IndexedLookupExpression. At run time,
 * effectiveBooleanValue reads at most two items from each operand. From those it picks a single
 * pairwise test, a linear scan of one side against one value, or hashJoin when both sides have two
 * or more items, and it pushes the items already read back in front of their iterators. The
 * inherited comparer, singletonOperator and needsRuntimeCheck fields drive the pairwise tests, so
 * copy must carry them across.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.functions.InsertBefore;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * This class represents a general comparison such as a = b.<br>
 * The test is equivalent to SOME $i in atomize(a), $j in atomize(b) satisfies $i == $j<br>
 * Where both operands contain multiple values, rather than evaluating this directly as a nested loop,
 * it is evaluated as a hash join, with the aid of an AtomicComparer. <br>
 * <p>
 * In Saxon-EE, the class also handles the case where one of the operands is an indexed variable,
 * by rewriting the comparison as an indexed lookup.
 */


public class GeneralComparisonEE extends GeneralComparison {

    /**
     * Constructor
     *
     * @param p0 the left-hand argument
     * @param op the operator, for example {@link Token#FEQ}
     * @param p1 the right-hand argument
     */
    public GeneralComparisonEE(Expression p0, int op, Expression p1) {
        // All operator and comparer setup is left to the GeneralComparison constructor; this
        // subclass adds no fields of its own.
        super(p0, op, p1);
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {

        // An index lookup replaces only the singleton equality operator; for any other operator,
        // or when neither side qualifies, the inherited optimization runs. When both sides are
        // indexed variables the left one is used as the index and the right one becomes the probe.
        if (singletonOperator == Token.FEQ) {
            if (isIndexedVariable(getLhsExpression())) {
                return makeIndexTest((VariableReference) getLhsExpression(), getRhsExpression(), visitor, contextItemType);
            } else if (isIndexedVariable(getRhsExpression())) {
                return makeIndexTest((VariableReference) getRhsExpression(), getLhsExpression(), visitor, contextItemType);
            }
        }
        return super.optimize(visitor, contextItemType);
    }

    /**
     * True only for a reference bound by a LetExpression that is flagged as indexed, whose static
     * cardinality allows more than one item, and whose package target edition is not "JS"; any
     * other expression returns false. Assigning b inside the condition fetches the binding once
     * and then tests it twice.
     */
    private boolean isIndexedVariable(Expression exp) {
        Binding b;
        return exp instanceof VariableReference &&
                (b = ((VariableReference) exp).getBinding()) instanceof LetExpression &&
                ((LetExpression) b).isIndexedVariable() &&
                Cardinality.allowsMany(exp.getCardinality()) &&
                !"JS".equals(exp.getRetainedStaticContext().getPackageData().getTargetEdition());
    }

    /**
     * The index is built on the variable side and probed with the values of the other expression,
     * using this comparison's atomic comparer so the collation and equality rules stay the same;
     * the new expression is type-checked before it replaces this one.
     */
    private Expression makeIndexTest(
            VariableReference indexedVar, Expression other, ExpressionVisitor visitor,
            ContextItemStaticInfo contextItemType)
            throws XPathException {
        IndexedLookupExpression ife = new IndexedLookupExpression(indexedVar, other, getAtomicComparer());
        return ife.typeCheck(visitor, contextItemType);
    }

    /**
     * Operands are copied through the rebinding map so that variable references inside them point
     * at the copied bindings. The comparer, singleton operator, runtime-check flag and comparison
     * cardinality are then transferred by hand, because the constructor receives only the operands
     * and operator.
     */
    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralComparisonEE gc = new GeneralComparisonEE(getLhsExpression().copy(rebindings),
                                                         operator,
                                                         getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, gc);
        gc.setRetainedStaticContext(getRetainedStaticContext());
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.comparisonCardinality = comparisonCardinality;
        return gc;
    }


    /**
     * Each item is cast to AtomicValue, so both operands must already deliver atomic values. Items
     * are pulled one at a time, so the short cases never materialize either sequence.
     */
    @Override
    public boolean effectiveBooleanValue(XPathContext c) throws XPathException {
        SequenceIterator lhsIter = getLhsExpression().iterate(c);
        Item lhsFirst = lhsIter.next();
        // An empty left operand gives false without evaluating the right operand at all.
        if (lhsFirst == null) {
            return false;
        }

        SequenceIterator rhsIter = getRhsExpression().iterate(c);
        Item rhsFirst = rhsIter.next();

        // Only the left iterator needs closing here; it has been opened and partly read, while the
        // right one is already at its end.
        if (rhsFirst == null) {
            lhsIter.close();
            return false;
        }

        // Compare the first items of both operands before reading any further

        if (compareOneToOne((AtomicValue) lhsFirst, (AtomicValue) rhsFirst, c)) {
            lhsIter.close();
            rhsIter.close();
            return true;
        }

        // Reaching here means the first pair did not match. With exactly one right-hand item, only
        // the rest of the left sequence still needs testing against it, since lhsFirst was already
        // compared with rhsFirst.
        Item rhsSecond = rhsIter.next();
        if (rhsSecond == null) {
            return compareManyToOne(lhsIter, (AtomicValue) rhsFirst, c);
        }
        Item lhsSecond = lhsIter.next();
        if (lhsSecond == null) {
            // Example: left (5), right (7, 5). The first pair 5 vs 7 fails, lhsSecond is null, and
            // this test of 5 against 5 returns true without calling compareOneToMany.
            if (compareOneToOne((AtomicValue) lhsFirst, (AtomicValue) rhsSecond, c)) {
                lhsIter.close();
                rhsIter.close();
                return true;
            }
            // The right iterator now stands after its second item, so the scan covers the third
            // item onward; an empty remainder gives false.
            return compareOneToMany((AtomicValue) lhsFirst, rhsIter, c);

        } else {
            // If both operands have multiple items, avoid evaluating the second
            // operand a second time. And if they both have multiple atomic values,
            // use the hash match algorithm
            return hashJoin(
                    prependTwo(lhsFirst, lhsSecond, lhsIter),
                    prependTwo(rhsFirst, rhsSecond, rhsIter),
                    c, comparer);
        }
    }

    /**
     * InsertIterator places the two array items before position 1 of rest, so the result yields
     * first, second, then whatever rest has left. This restores the items effectiveBooleanValue
     * already consumed without evaluating the operand again.
     */
    private static SequenceIterator prependTwo(Item first, Item second, SequenceIterator rest) {
        return new InsertBefore.InsertIterator(rest, new ArrayIterator(new Item[]{first, second}), 1);
    }

    /**
     * When needsRuntimeCheck is set, values whose UTypes are not generally comparable raise
     * XPTY0004 as a type error before any comparison. Otherwise the pair goes straight to
     * GeneralComparison.compare with this expression's singleton operator and comparer.
     */
    private boolean compareOneToOne(AtomicValue lhsValue, AtomicValue rhsValue, XPathContext c) throws XPathException {
        if (needsRuntimeCheck) {
            if (!UType.isGenerallyComparable(lhsValue.getUType(), rhsValue.getUType())) {
                XPathException err = new XPathException("Cannot compare " + Type.displayTypeName(lhsValue) +
                                                        " to " + Type.displayTypeName(rhsValue));
                err.setErrorCode("XPTY0004");
                err.setLocation(getLocation());
                err.setIsTypeError(true);
                throw err;
            }
        }
        return GeneralComparison.compare(lhsValue, singletonOperator, rhsValue, comparer, false, c, getRetainedStaticContext());
    }

    /**
     * Closes the iterator and stops at the first match; if the iterator runs out, false is
     * returned. compareOneToMany is the mirror image, with the single value on the left.
     */
    private boolean compareManyToOne(SequenceIterator lhsIter, AtomicValue rhsValue, XPathContext c) throws XPathException {
        AtomicValue lhsValue;
        while ((lhsValue = (AtomicValue) lhsIter.next()) != null) {
            if (compareOneToOne(lhsValue, rhsValue, c)) {
                lhsIter.close();
                return true;
            }
        }
        return false;
    }

    private boolean compareOneToMany(AtomicValue lhsValue, SequenceIterator rhsIter, XPathContext c) throws XPathException {
        AtomicValue rhsValue;
        while ((rhsValue = (AtomicValue) rhsIter.next()) != null) {
            if (compareOneToOne(lhsValue, rhsValue, c)) {
                rhsIter.close();
                return true;
            }
        }
        return false;
    }


    /**
     * Compare the atomic values in one list with the atomic values in another list.
     * Each list is assumed to consist of atomic values of comparable types.
     *
     * @param c        The XPath dynamic evaluation context
     * @param iter1    iterator over the atomic values in the first list
     * @param iter2    iterator over the atomic values in the right list
     * @param comparer AtomicComparer to be used for comparisons
     * @return true if a match is found, false if no match is found.
     * @throws XPathException if a comparison fails (e.g. because the types are incomparable)
     */

    private boolean hashJoin(
            SequenceIterator iter1, SequenceIterator iter2,
            XPathContext c, AtomicComparer comparer) throws XPathException {

        // Both iterators are read in step. Each value either goes into a hash set of match keys
        // for its side or, when its type differs from the table type or is untypedAtomic, into a
        // stray list that later values of the other side test pairwise.
        AtomicValue first1 = (AtomicValue) iter1.next();
        if (first1 == null) {
            iter2.close();
            return false;
        }
        AtomicValue first2 = (AtomicValue) iter2.next();
        if (first2 == null) {
            iter1.close();
            return false;
        }

        final ConversionRules rules = c.getConfiguration().getConversionRules();

        // Numeric types are folded into NUMERIC so that, for example, an xs:integer and an
        // xs:double share one hash table instead of forcing one of them into the stray list.
        UType ut1 = first1.getItemType().getUType();
        if (UType.NUMERIC.subsumes(ut1)) {
            ut1 = UType.NUMERIC;
        }
        UType ut2 = first2.getItemType().getUType();
        if (UType.NUMERIC.subsumes(ut2)) {
            ut2 = UType.NUMERIC;
        }

        // decide on the type of hash table to use
        final UType hashTableType;
        // The table type comes from the two first items. Equal types are used as they are; an
        // untypedAtomic first item on the left gives way to the right's type; in every other case
        // the left type wins. Example: a left side starting with untypedAtomic and a right side
        // starting with xs:date give a date table, so later untyped values are parsed as dates
        // before hashing.
        if (ut1.equals(ut2)) {
            hashTableType = ut1;
        } else if (ut1.equals(UType.UNTYPED_ATOMIC)) {
            hashTableType = ut2;
        } else {
            hashTableType = ut1;
            // Conversion of untyped value is to the type of the first value in the first sequence
        }

        // A numeric table converts untyped strings to double. Otherwise the string converter of
        // the built-in type for the table's UType is used, so that UType must map to a
        // BuiltInAtomicType.
        final StringConverter untypedConverter =
                hashTableType.equals(UType.NUMERIC) ? rules.getStringToDoubleConverter() :
                        ((BuiltInAtomicType) hashTableType.toItemType()).getStringConverter(rules);

        final StringCollator collator = comparer.getCollator();
        final int implicitTimezone = c.getImplicitTimezone();
        // set1 holds keys of left values already read and set2 those of right values. set2 is
        // created only at the first right value that gets hashed, which is why the left step
        // checks it for null.
        HashSet<AtomicMatchKey> set1 = new HashSet<AtomicMatchKey>(20);
        HashSet<AtomicMatchKey> set2 = null;
        List<AtomicValue> strays1 = null;   // UntypedAtomic values or values with type different from the first item in the
        // sequence
        List<AtomicValue> strays2 = null;
        boolean exhausted1 = false;
        boolean exhausted2 = false;

        // The loop alternates one left step and one right step until both sides are exhausted.
        // Each hashed value probes the other side's set before joining its own, so every hashed
        // pair is tested once, by whichever value arrives later. Example: left (1, 2), right (3,
        // 2): 1 goes into set1, 3 misses and goes into set2, 2 misses and goes into set1, then the
        // right 2 finds 2 in set1 and true is returned.
        while (true) {

            if (!exhausted1) {
                UType t1 = ut1;
                AtomicValue v1 = first1;

                // An untypedAtomic value is converted to the table type before hashing so it can
                // match typed values of that type; a string that does not convert raises FORG0001
                // immediately.
                if (t1 == UType.UNTYPED_ATOMIC && hashTableType != UType.UNTYPED_ATOMIC) {
                    t1 = hashTableType;
                    ConversionResult result = untypedConverter.convert(v1);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to "
                                + hashTableType.toString()
                                + " during comparison operation. "
                                + ((ValidationFailure) result).getMessage();
                        XPathException err = new XPathException(msg, "FORG0001", c);
                        err.setLocation(getLocation());
                        throw err;
                    }
                    v1 = (AtomicValue) result;
                }

                // t1 reflects the type after conversion, so converted untyped values are hashed
                // too. A value of another type is kept only as a stray, or, if it cannot possibly
                // be compared with the table type, rejected with XPTY0004.
                if (t1 == hashTableType) {
                    AtomicMatchKey k1 = v1.getXPathComparable(false, collator, implicitTimezone);
                    if (set2 != null && set2.contains(k1)) {
                        iter1.close();
                        iter2.close();
                        return true;
                    } else if (!exhausted2) {
                        // Once the right side is exhausted no later value will probe set1, so
                        // adding to it would be wasted work.
                        set1.add(k1);
                    }
                } else if (hashTableType != UType.UNTYPED_ATOMIC && !UType.isPossiblyComparable(t1, hashTableType, false)) {
                    String msg = "Cannot compare " + t1 + " to " + hashTableType;
                    XPathException err = new XPathException(msg, "XPTY0004", c);
                    err.setLocation(getLocation());
                    throw err;
                }
                // The guard uses ut1, the type before conversion, so a converted untyped value
                // also takes this path. Such values are compared one by one with each right-hand
                // stray using equality. A failure is rethrown as FORG0001 when either side is
                // untypedAtomic, otherwise as XPTY0004.
                if (ut1 != hashTableType && strays2 != null) {
                    for (AtomicValue stray2 : strays2) {
                        try {
                            if (GeneralComparison.compare(first1, Token.FEQ, stray2, comparer, false, c, getRetainedStaticContext())) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it1 = first1.getPrimitiveType();
                            BuiltInAtomicType it2 = stray2.getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(c);
                            err.setLocation(getLocation());
                            throw err;
                        }
                    }
                }
                // An untypedAtomic value is kept as a stray even when the table itself is
                // untypedAtomic, because later right values outside the table type must still be
                // compared with it. Nothing is stored once the right side is exhausted, since no
                // right value will come to look.
                if ((ut1 != hashTableType || ut1 == UType.UNTYPED_ATOMIC) && !exhausted2) {
                    if (strays1 == null) {
                        strays1 = new ArrayList<AtomicValue>(10);
                    }
                    strays1.add(first1);
                }

                // The next value's type is folded to NUMERIC just like the first, so ut1 always
                // describes the value the next left step will handle.
                first1 = (AtomicValue) iter1.next();
                if (first1 == null) {
                    exhausted1 = true;
                    if (exhausted2) {
                        break;
                    }
                } else {
                    ut1 = first1.getItemType().getUType();
                    if (UType.NUMERIC.subsumes(ut1)) {
                        ut1 = UType.NUMERIC;
                    }
                }
            }

            // The right step mirrors the left one: set1 is the probe target, and set2 and strays2
            // are the stores.
            if (!exhausted2) {
                UType t2 = ut2;
                AtomicValue v2 = first2;

                if (t2 == UType.UNTYPED_ATOMIC && hashTableType != UType.UNTYPED_ATOMIC) {
                    t2 = hashTableType;
                    ConversionResult result = untypedConverter.convert(v2);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to "
                                + hashTableType.toString()
                                + " during comparison operation. "
                                + ((ValidationFailure) result).getMessage();
                        XPathException err = new XPathException(msg, "FORG0001", c);
                        err.setLocation(getLocation());
                        throw err;
                    }
                    v2 = (AtomicValue) result;
                }

                if (t2 == hashTableType) {
                    AtomicMatchKey k2 = v2.getXPathComparable(false, collator, implicitTimezone);
                    // set1 is created before the loop, so unlike set2 it needs no null check.
                    if (set1.contains(k2)) {
                        iter1.close();
                        iter2.close();
                        return true;
                    } else if (!exhausted1) {
                        if (set2 == null) {
                            set2 = new HashSet<AtomicMatchKey>(20);
                        }

                        set2.add(k2);
                    }
                } else if (hashTableType != UType.UNTYPED_ATOMIC && !UType.isPossiblyComparable(t2, hashTableType, false)) {
                    XPathException err = new XPathException("Cannot compare " + t2 + " to " + hashTableType, "XPTY0004", c);
                    err.setLocation(getLocation());
                    throw err;
                }
                // The error mapping matches the left step, with stray1 as the left-hand value, so
                // the messages still name the first and second operands correctly.
                if (ut2 != hashTableType && strays1 != null) {
                    for (AtomicValue stray1 : strays1) {
                        try {
                            if (GeneralComparison.compare(first2, Token.FEQ, stray1, comparer, false, c, getRetainedStaticContext())) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it2 = first2.getPrimitiveType();
                            BuiltInAtomicType it1 = stray1.getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(c);
                            err.setLocation(getLocation());
                            throw err;
                        }
                    }
                }
                if ((ut2 != hashTableType || ut2 == UType.UNTYPED_ATOMIC) && !exhausted1) {
                    if (strays2 == null) {
                        strays2 = new ArrayList<AtomicValue>(10);
                    }
                    strays2.add(first2);
                }

                first2 = (AtomicValue) iter2.next();
                if (first2 == null) {
                    exhausted2 = true;
                    if (exhausted1) {
                        break;
                    }
                } else {
                    ut2 = first2.getItemType().getUType();
                    if (UType.NUMERIC.subsumes(ut2)) {
                        ut2 = UType.NUMERIC;
                    }
                }
            }
        }

        // Reached only when both sides have been read to the end with no match, so no iterator is
        // left open.
        return false;
    }

    /**
     * Swaps the operands, inverts the operator and carries over only the retained static context.
     * The result is a GeneralComparisonEE, so the index and hash-join paths above still apply to
     * it.
     */
    @Override
    protected GeneralComparison getInverseComparison() {
        GeneralComparisonEE gc = new GeneralComparisonEE(getRhsExpression(),
                                                         Token.inverse(operator),
                                                         getLhsExpression());
        gc.setRetainedStaticContext(getRetainedStaticContext());
        return gc;

    }


    @Override
    public String tag() {
        return "gcEE";
    }

}
