package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Expression that coerces each function item delivered by its operand to a required function type:
 * the coerced function converts its arguments to the declared argument types and its result to the
 * declared result type. A function of another arity, or an item that is no function, gives XPTY0004.
 */
public class FunctionSequenceCoercer extends UnaryExpression {

    /**
     * Gives both the argument types and the result type, and is also the type of each coerced
     * function item.
     */
    private final SpecificFunctionType requiredItemType;

    /**
     * Create the coercer for an operand and the required function type; the role is not used.
     */
    public FunctionSequenceCoercer(Expression base, SpecificFunctionType requiredItemType, RoleDiagnostic role) {
        // The role is dropped.
        super(base);
        this.requiredItemType = requiredItemType;
    }

    /**
     * The operand is evaluated in the same focus as the coercer.
     */
    @Override
    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    /**
     * Deliver the coerced function items.
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceType[] argTypes = requiredItemType.getArgumentTypes();
        List<Item> out = new ArrayList<Item>();
        // The whole operand is read before the first item is delivered, so an XPTY0004 for any
        // item is raised up front.
        SequenceIterator base = getBaseExpression().iterate(context);
        for (Item item = base.next(); item != null; item = base.next()) {
            // Only the arity is checked here. The supplied function's own argument and result
            // types are not compared; a mismatch shows only when the coerced function is called,
            // through convert.
            if (!(item instanceof Function) || ((Function) item).getArity() != argTypes.length) {
                throw new XPathException("The supplied value is not a function of arity " + argTypes.length, "XPTY0004");
            }
            Function function = (Function) item;
            // The wrapper carries the required type. Each call converts every argument, calls the
            // original, then converts its result.
            out.add(new CallableFunction(argTypes.length, new Callable() {
                @Override
                public Sequence call(XPathContext c, Sequence[] args) throws XPathException {
                    Sequence[] converted = new Sequence[args.length];
                    for (int i = 0; i < args.length; i++) {
                        converted[i] = convert(args[i], argTypes[i], c);
                    }
                    return convert(function.call(c, converted), requiredItemType.getResultType(), c);
                }
            }, requiredItemType));
        }
        return new ListIterator(out);
    }

    /**
     * Apply the function conversion rules: atomize for an atomic type, cast xs:untypedAtomic to it,
     * promote numbers to xs:double and xs:anyURI to xs:string, then check the type (XPTY0004).
     */
    private static Sequence convert(Sequence value, SequenceType type, XPathContext context) throws XPathException {
        ItemType required = type.getPrimaryType();
        boolean atomic = required instanceof AtomicType;
        // Atomization happens only for an atomic required type. Nodes and functions pass through
        // unchanged otherwise.
        SequenceIterator iter = atomic ? new AtomizingIterator(value.iterate()) : value.iterate();
        List<Item> out = new ArrayList<Item>();
        try {
            for (Item item = iter.next(); item != null; item = iter.next()) {
                // xs:untypedAtomic and xs:anyAtomicType already accept an untyped value, so no
                // cast is made for them.
                if (atomic && item instanceof UntypedAtomicValue && required != BuiltInAtomicType.UNTYPED_ATOMIC
                        && required != BuiltInAtomicType.ANY_ATOMIC) {
                    item = Converter.convert((AtomicValue) item, (AtomicType) required, context.getConfiguration().getConversionRules());
                } else if (item instanceof NumericValue && required == BuiltInAtomicType.DOUBLE) {
                    // Any numeric value is promoted, for example xs:integer 3 to xs:double 3.0e0.
                    item = new DoubleValue(((NumericValue) item).getDoubleValue());
                } else if (item instanceof AnyURIValue && required == BuiltInAtomicType.STRING) {
                    item = new StringValue(item.getStringValue());
                }
                out.add(item);
            }
        } catch (ValidationException e) {
            // A failed cast, such as untyped "abc" to xs:integer, is reported as FORG0001.
            throw new XPathException(e.getMessage(), "FORG0001");
        }
        SequenceExtent result = new SequenceExtent(out);
        // The check also covers cardinality: two items where a single one is required give
        // XPTY0004.
        if (!type.matches(result, context.getConfiguration().getTypeHierarchy())) {
            throw new XPathException("The value does not match the required type of the function", "XPTY0004");
        }
        return result;
    }
}
