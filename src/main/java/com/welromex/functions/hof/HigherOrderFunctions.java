package com.welromex.functions.hof;

import com.welromex.functions.registry.XPath31HOFunctionSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * The higher-order functions of XPath 3.1 that a licensed configuration adds to its XPath, XSLT and
 * use-when function sets: fn:for-each, filter, fold-left, fold-right, for-each-pair, sort, apply,
 * function-lookup, function-name and function-arity. Each of those sets registers them through
 * {@link #registerAll}.
 */
public final class HigherOrderFunctions {

    /**
     * Only static members; no instances.
     */
    private HigherOrderFunctions() {
    }

    /**
     * The registration method of a function set: name, lowest and highest arity, implementing class.
     */
    public interface Registrar {
        /**
         * Register the class under the name for each arity from minArity to maxArity.
         */
        void register(String name, int minArity, int maxArity, Class<? extends SystemFunction> implementation);
    }

    /**
     * Register the higher-order functions with a function set.
     */
    public static void registerAll(Registrar set) {
        set.register("for-each", 2, 2, ForEach.class);
        set.register("filter", 2, 2, FilterFn.class);
        set.register("fold-left", 3, 3, Fold.class);
        set.register("fold-right", 3, 3, FoldRight.class);
        set.register("for-each-pair", 3, 3, ForEachPair.class);
        // Arities 1 to 3: the collation and the key function are optional trailing arguments.
        set.register("sort", 1, 3, Sort.class);
        set.register("apply", 2, 2, Apply.class);
        set.register("function-lookup", 2, 2, FunctionLookup.class);
        set.register("function-name", 1, 1, FunctionName.class);
        set.register("function-arity", 1, 1, FunctionArity.class);
    }

    /**
     * Reads the iterator to its end, so the whole sequence is held in memory. An empty sequence
     * gives an empty list.
     */
    private static List<Item> items(SequenceIterator iter) throws XPathException {
        List<Item> list = new ArrayList<Item>();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            list.add(item);
        }
        return list;
    }

    /**
     * Only the first item of the sequence is called, and it must be a function item.
     */
    private static Sequence call(Sequence function, XPathContext context, Sequence... args) throws XPathException {
        return ((Function) function.head()).call(context, args);
    }

    /**
     * fn:for-each($seq, $action): the results of the action on each item, in order.
     */
    public static class ForEach extends SystemFunction {

        /**
         * Call the action on each item and join the results.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            List<Item> out = new ArrayList<Item>();
            // The action is called once per item, in input order, with that single item as its
            // argument.
            for (Item item : items(args[0].iterate())) {
                out.addAll(items(HigherOrderFunctions.call(args[1], context, item).iterate()));
            }
            return new SequenceExtent(out);
        }
    }

    /**
     * fn:filter($seq, $f): the items for which the predicate returns true; XPTY0004 unless it
     * returns a single xs:boolean.
     */
    public static class FilterFn extends SystemFunction {

        /**
         * Keep the items that the predicate accepts.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            List<Item> out = new ArrayList<Item>();
            for (Item item : items(args[0].iterate())) {
                List<Item> result = items(HigherOrderFunctions.call(args[1], context, item).iterate());
                // An empty result or a non-boolean such as the string "true" is an error, not
                // taken as false or true.
                if (result.size() != 1 || !(result.get(0) instanceof BooleanValue)) {
                    throw new XPathException("The predicate of fn:filter must return a single xs:boolean", "XPTY0004");
                }
                if (((BooleanValue) result.get(0)).effectiveBooleanValue()) {
                    out.add(item);
                }
            }
            return new SequenceExtent(out);
        }
    }

    /**
     * fn:fold-left($seq, $zero, $f): the accumulated value f(...f(f($zero, item1), item2)..., itemN).
     */
    public static class Fold extends SystemFunction {

        /**
         * Fold the items into the zero value from the left.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // For an empty sequence the zero value is returned and the function is never called.
            Sequence result = args[1];
            for (Item item : items(args[0].iterate())) {
                // The accumulator is the first argument and the item the second. For example, (1,
                // 2, 3) with zero 0 and subtraction gives ((0-1)-2)-3 = -6.
                result = HigherOrderFunctions.call(args[2], context, result, item);
            }
            return result;
        }
    }

    /**
     * fn:fold-right($seq, $zero, $f): the accumulated value f(item1, f(item2, ... f(itemN, $zero))).
     */
    public static class FoldRight extends SystemFunction {

        /**
         * Fold the items into the zero value from the right.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            List<Item> list = items(args[0].iterate());
            // Reversing lets the loop start from the last item. Here the item is the first
            // argument and the accumulator the second. For example, (1, 2, 3) with zero 0 and
            // subtraction gives 1-(2-(3-0)) = 2.
            Collections.reverse(list);
            Sequence result = args[1];
            for (Item item : list) {
                result = HigherOrderFunctions.call(args[2], context, item, result);
            }
            return result;
        }
    }

    /**
     * fn:for-each-pair($seq1, $seq2, $action): the results of the action on items at the same
     * position, up to the length of the shorter sequence.
     */
    public static class ForEachPair extends SystemFunction {

        /**
         * Call the action on each pair of items and join the results.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            List<Item> first = items(args[0].iterate());
            List<Item> second = items(args[1].iterate());
            List<Item> out = new ArrayList<Item>();
            // Extra items of the longer sequence are ignored: lengths 3 and 5 give three calls.
            for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
                out.addAll(items(HigherOrderFunctions.call(args[2], context, first.get(i), second.get(i)).iterate()));
            }
            return new SequenceExtent(out);
        }
    }

    /**
     * fn:sort($seq, $collation?, $key?): the items in a stable order of their atomized keys (the items
     * themselves without a key function), compared item by item with the collation, a shorter key
     * first, NaN before other numbers.
     */
    public static class Sort extends SystemFunction {

        /**
         * Sort the items by their keys.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // An empty collation argument falls back to the default collation of the retained
            // static context, or to null when there is none.
            Item collation = args.length > 1 ? args[1].head() : null;
            RetainedStaticContext rsc = getRetainedStaticContext();
            GenericAtomicComparer comparer = new GenericAtomicComparer(context.getConfiguration().getCollation(
                    collation != null ? collation.getStringValue() : rsc == null ? null : rsc.getDefaultCollationName()), context);
            List<Item> in = items(args[0].iterate());
            List<List<Item>> keys = new ArrayList<List<Item>>();
            // Positions are sorted instead of items, so the output can be rebuilt from the input.
            // List.sort is stable, so items with equal keys keep their input order.
            List<Integer> order = new ArrayList<Integer>();
            for (Item item : in) {
                // The key function is called once per item before sorting, never once per
                // comparison.
                Sequence key = args.length > 2 ? HigherOrderFunctions.call(args[2], context, item) : item;
                keys.add(items(new AtomizingIterator(key.iterate())));
                order.add(order.size());
            }
            try {
                order.sort(new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        try {
                            return compareKeys(keys.get(a), keys.get(b), comparer);
                        } catch (XPathException e) {
                            // A Comparator cannot throw a checked exception, so the XPathException
                            // is wrapped here and unwrapped below.
                            throw new IllegalStateException(e);
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // Rethrows the original XPathException from the comparison.
                throw (XPathException) e.getCause();
            }
            List<Item> out = new ArrayList<Item>();
            for (int i : order) {
                out.add(in.get(i));
            }
            return new SequenceExtent(out);
        }

        private static int compareKeys(List<Item> a, List<Item> b, GenericAtomicComparer comparer) throws XPathException {
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                AtomicValue x = (AtomicValue) a.get(i);
                AtomicValue y = (AtomicValue) b.get(i);
                // NaN sorts before every other value, and two NaNs are equal. Two numbers compare
                // as doubles without the collation. Everything else goes to the collation-aware
                // comparer.
                int c = x.isNaN() || y.isNaN() ? Boolean.compare(!x.isNaN(), !y.isNaN())
                        : x instanceof NumericValue && y instanceof NumericValue
                        ? Double.compare(((NumericValue) x).getDoubleValue(), ((NumericValue) y).getDoubleValue())
                        : comparer.compareAtomicValues(x, y);
                if (c != 0) {
                    return c;
                }
            }
            // When the shared prefix is equal, the shorter key comes first: (1) before (1, 2), and
            // an empty key before any non-empty one.
            return Integer.compare(a.size(), b.size());
        }
    }

    /**
     * fn:apply($function, $array): the function called with the members of the array as its
     * arguments; FOAP0001 when the array size differs from the arity.
     */
    public static class Apply extends SystemFunction {

        /**
         * Call the function on the members of the array.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            Function function = (Function) args[0].head();
            ArrayItem array = (ArrayItem) args[1].head();
            // For example, a function of arity 2 with a three-member array gives FOAP0001.
            if (array.arrayLength() != function.getArity()) {
                throw new XPathException("fn:apply: the function has arity " + function.getArity()
                        + " but the array has " + array.arrayLength() + " members", "FOAP0001");
            }
            Sequence[] arguments = new Sequence[array.arrayLength()];
            for (int i = 0; i < arguments.length; i++) {
                // Each member is passed whole as one argument, so a member (1, 2) is a single
                // two-item argument.
                arguments[i] = array.get(i);
            }
            return function.call(context, arguments);
        }
    }

    /**
     * fn:function-lookup($name, $arity): the named function, or the empty sequence. The higher-order
     * sets are in use only under a licence, where the XPath 3.1 set is the higher-order one; the
     * configuration's built-in extension functions are searched after it.
     */
    public static class FunctionLookup extends SystemFunction {

        /**
         * Look up the function by name and arity.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            StructuredQName name = ((QNameValue) args[0].head()).getStructuredQName();
            // The arity is narrowed from long to int.
            int arity = (int) ((NumericValue) args[1].head()).longValue();
            FunctionLibraryList libraries = new FunctionLibraryList();
            // The higher-order XPath 3.1 set is searched first, then the configuration's built-in
            // extension functions.
            libraries.addFunctionLibrary(XPath31HOFunctionSet.getInstance());
            libraries.addFunctionLibrary(context.getConfiguration().getBuiltInExtensionLibraryList());
            // The function item is resolved in a new IndependentContext of the configuration, not
            // in the caller's static context.
            Function function = libraries.getFunctionItem(new SymbolicName.F(name, arity),
                    new IndependentContext(context.getConfiguration()));
            // An unknown name or arity gives the empty sequence rather than an error.
            return function == null ? EmptySequence.getInstance() : function;
        }
    }

    /**
     * fn:function-name($f): the name of the function, or the empty sequence for an anonymous one.
     */
    public static class FunctionName extends SystemFunction {

        /**
         * Get the name of the function item.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            StructuredQName name = ((Function) args[0].head()).getFunctionName();
            // An anonymous function has no name and gives the empty sequence.
            return name == null ? EmptySequence.getInstance() : new QNameValue(name);
        }
    }

    /**
     * fn:function-arity($f): the number of arguments the function takes.
     */
    public static class FunctionArity extends SystemFunction {

        /**
         * Get the arity of the function item.
         */
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // Returned as an xs:integer.
            return new Int64Value(((Function) args[0].head()).getArity());
        }
    }
}
