package com.welromex.config;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The binder for extension functions in the "java" URI scheme, registered under that scheme by
 * every ProfessionalConfiguration. The URI names a class: strictly as <code>java:</code> followed by
 * the class name, or, when the old format is allowed, also as the part after the last "/". The local
 * name chooses a public constructor ("new"), a public static method with as many parameters as the
 * arity, or a public instance method taking the object as its first argument.
 */
public class JavaExtensionLibrary implements FunctionLibrary {

    /**
     * Marks a value that does not fit a parameter. It differs from null, which is a valid result:
     * the conversion of the empty sequence.
     */
    private static final Object NO_MATCH = new Object();

    /**
     * Strict by default, so a URI without the java: prefix names no class.
     */
    private boolean strictJavaUriFormat = true;

    /**
     * Choose the strict URI format (true) or allow the old format as well (false).
     */
    public void setStrictJavaUriFormat(boolean strict) {
        strictJavaUriFormat = strict;
    }

    /**
     * Tell whether only the strict URI format is accepted; true unless the old format was allowed.
     */
    public boolean isStrictJavaUriFormat() {
        return strictJavaUriFormat;
    }

    /**
     * Bind a call to the constructors or methods of the class that the URI names, or return null when
     * the URI names no class or the class has no such member of that arity.
     */
    public Function getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        StructuredQName name = functionName.getComponentName();
        int arity = functionName.getArity();
        String uri = name.getURI();
        // In the old format, "x/y/java.lang.Math" also gives java.lang.Math. A URI with no "/" is
        // taken whole, since lastIndexOf gives -1.
        String className = uri.startsWith("java:") ? uri.substring(5)
                : strictJavaUriFormat ? null : uri.substring(uri.lastIndexOf('/') + 1);
        Class<?> theClass;
        try {
            // A class that cannot be loaded is treated like an unknown URI, and null is returned
            // below.
            theClass = className == null ? null : staticContext.getConfiguration().getClass(className, false, null);
        } catch (XPathException e) {
            theClass = null;
        }
        if (theClass == null) {
            return null;
        }
        List<Executable> candidates = new ArrayList<Executable>();
        if (name.getLocalPart().equals("new")) {
            // Only public constructors are seen, since getConstructors returns no others.
            for (Constructor<?> c : theClass.getConstructors()) {
                if (c.getParameterCount() == arity) {
                    candidates.add(c);
                }
            }
        } else {
            for (Method m : theClass.getMethods()) {
                // An instance method takes its target as an extra first argument. So toString() is
                // bound at arity 1, and a static max(long,long) at arity 2.
                if (m.getName().equals(name.getLocalPart())
                        && m.getParameterCount() + (Modifier.isStatic(m.getModifiers()) ? 0 : 1) == arity) {
                    candidates.add(m);
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // All members of that name and arity are kept. The choice among them is made at each call,
        // from the actual argument values.
        return new CallableFunction(arity, new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
                return invoke(candidates, args, name);
            }
        }, null);
    }

    /**
     * Call the first candidate whose parameters take the arguments as they are, or else after numeric
     * conversion; XPTY0004 when none takes them.
     */
    private static Sequence invoke(List<Executable> candidates, Sequence[] args, StructuredQName name) throws XPathException {
        // Pass 0 accepts only exact matches, and pass 1 also numeric conversions, so an exact
        // overload wins over an earlier one that needs conversion. Within a pass, candidates keep
        // the order that getMethods gave, which Java leaves unspecified.
        for (int pass = 0; pass < 2; pass++) {
            candidates:
            for (Executable e : candidates) {
                boolean instance = e instanceof Method && !Modifier.isStatic(e.getModifiers());
                Object target = instance ? toJava(args[0], e.getDeclaringClass(), pass == 1) : null;
                // An empty first argument cannot be the target of an instance method, so that
                // candidate is skipped rather than called on null.
                if (target == NO_MATCH || instance && target == null) {
                    continue;
                }
                Class<?>[] types = e.getParameterTypes();
                Object[] params = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // For an instance method args[0] is the target, so parameters start at
                    // args[1].
                    params[i] = toJava(args[i + (instance ? 1 : 0)], types[i], pass == 1);
                    if (params[i] == NO_MATCH) {
                        continue candidates;
                    }
                }
                try {
                    // A void method gives null from invoke, which becomes the empty sequence.
                    return fromJava(e instanceof Method ? ((Method) e).invoke(target, params)
                            : ((Constructor<?>) e).newInstance(params));
                } catch (InvocationTargetException x) {
                    // An exception thrown by the called Java code is reported as the cause, not
                    // the reflection wrapper.
                    throw new XPathException(x.getCause());
                } catch (ReflectiveOperationException x) {
                    // For example IllegalAccessException, or InstantiationException for an
                    // abstract class.
                    throw new XPathException(x);
                }
            }
        }
        throw new XPathException("No Java method " + name.getDisplayName() + " accepts the supplied arguments", "XPTY0004");
    }

    /**
     * Convert an XPath value for a Java parameter type: the value itself for a Sequence type, null
     * for the empty sequence, the wrapped object of an external object, Boolean, Long, Double or
     * String for atomic values and nodes; with loose conversion, integers to any numeric type and
     * doubles to float where no precision is lost.
     */
    private static Object toJava(Sequence value, Class<?> type, boolean loose) throws XPathException {
        Item item = value.head();
        if (Sequence.class.isAssignableFrom(type)) {
            // Only the whole value or its first item is offered; no other conversion applies to
            // Sequence parameters.
            return type.isInstance(value) ? value : type.isInstance(item) ? item : NO_MATCH;
        }
        // The empty sequence becomes null, which no primitive parameter can take.
        if (item == null) {
            return type.isPrimitive() ? NO_MATCH : null;
        }
        // Only the first item is converted; later items are ignored. Integers become Long and
        // other numerics Double; nodes and other atomics become their string value.
        Object o = item instanceof ObjectValue ? ((ObjectValue<?>) item).getObject()
                : item instanceof BooleanValue ? (Object) ((BooleanValue) item).effectiveBooleanValue()
                : item instanceof IntegerValue ? (Object) ((NumericValue) item).longValue()
                : item instanceof NumericValue ? (Object) ((NumericValue) item).getDoubleValue()
                : item.getStringValue();
        // wrap maps a primitive to its wrapper (int to Integer) and leaves reference types as they
        // are, so one isInstance test serves both.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed.isInstance(o)) {
            return o;
        }
        // Loose conversion applies only to numbers. A Double goes only to float, and only when
        // exact: 0.5 converts, 0.1 does not.
        if (!loose || !(o instanceof Number)
                || o instanceof Double && (boxed != Float.class || ((Double) o).floatValue() != (Double) o)) {
            return NO_MATCH;
        }
        Number n = (Number) o;
        // Narrowing a Long is not range-checked: 300 passed to a byte parameter arrives as 44.
        return boxed == Integer.class ? (Object) n.intValue() : boxed == Long.class ? (Object) n.longValue()
                : boxed == Double.class ? (Object) n.doubleValue() : boxed == Float.class ? (Object) n.floatValue()
                : boxed == Short.class ? (Object) n.shortValue() : boxed == Byte.class ? (Object) n.byteValue() : NO_MATCH;
    }

    /**
     * Convert a Java result to an XPath value: null and void give the empty sequence, strings,
     * booleans and numbers the atomic values, other objects an external object.
     */
    private static Sequence fromJava(Object o) {
        // A Character becomes a one-character string. BigInteger and other Number types not listed
        // fall through to an external object.
        return o == null ? EmptySequence.getInstance()
                : o instanceof Sequence ? (Sequence) o
                : o instanceof String || o instanceof Character ? new StringValue(o.toString())
                : o instanceof Boolean ? BooleanValue.get((Boolean) o)
                : o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte
                ? new Int64Value(((Number) o).longValue())
                : o instanceof Double || o instanceof Float ? new DoubleValue(((Number) o).doubleValue())
                : o instanceof BigDecimal ? new BigDecimalValue((BigDecimal) o)
                : new ObjectValue<Object>(o);
    }
}
