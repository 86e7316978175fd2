/*
 * Tests how the configuration's extension binders bind Java methods and constructors as extension
 * functions. A "java:" URI names the class, the local name names the method (or "new" for a
 * constructor), and the arity selects among overloads. A URI in the older http form binds only
 * after the allow-old-java-uri-format property is set.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.*;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.*;

class JavaExtensionLibraryTest {

    final ProfessionalConfiguration config = new ProfessionalConfiguration();

    /**
     * Builds a fresh library list on every call, so a property changed between calls takes effect;
     * it returns null when nothing binds.
     */
    Function bind(String uri, String local, int arity) throws XPathException {
        FunctionLibraryList list = new FunctionLibraryList();
        config.addExtensionBinders(list);
        return list.getFunctionItem(new SymbolicName.F(new StructuredQName("j", uri, local), arity), new IndependentContext(config));
    }

    Sequence call(String uri, String local, Sequence... args) throws XPathException {
        // The arity is the number of arguments, and the call passes a null context.
        return bind(uri, local, args.length).call(null, args);
    }

    @Test
    void bindsMethodsConstructorsAndOldUris() throws XPathException {
        String math = "java:java.lang.Math";
        assertEquals(7, ((Int64Value) call(math, "max", new Int64Value(3), new Int64Value(7))).longValue());
        // "new" calls the constructor, and the object comes back wrapped in an ObjectValue, which
        // later calls pass as their first argument to reach instance methods.
        Sequence sb = call("java:java.lang.StringBuilder", "new", new StringValue("ab"));
        assertInstanceOf(StringBuilder.class, ((ObjectValue<?>) sb).getObject());
        call("java:java.lang.StringBuilder", "append", sb, new StringValue("c"));
        assertEquals("abc", call("java:java.lang.StringBuilder", "toString", sb).head().getStringValue());
        String old = "http://example.com/java.lang.Integer";
        assertNull(bind(old, "parseInt", 1));
        config.setConfigurationProperty("http://saxon.sf.net/feature/allow-old-java-uri-format", true);
        assertEquals(42, ((Int64Value) call(old, "parseInt", new StringValue("42"))).longValue());
        assertNull(bind("java:no.such.Clazz", "f", 0));
        assertNull(bind(math, "nosuch", 1));
        // No max takes three arguments, so binding fails with null; wrongly typed arguments, by
        // contrast, bind at arity 2 and fail only when called.
        assertNull(bind(math, "max", 3));
        assertEquals("No Java method j:max accepts the supplied arguments", assertThrows(XPathException.class,
                () -> call(math, "max", new StringValue("x"), new Int64Value(1))).getMessage());
    }

    @Test
    void aDoubleArgumentIsNotNarrowed() throws XPathException {
        String math = "java:java.lang.Math";
        // A double and a long give 3.1 as a DoubleValue in either order, so the long is not
        // narrowed and the double is kept.
        assertEquals(3.1, ((DoubleValue) call(math, "max", new DoubleValue(3.1), new Int64Value(2))).getDoubleValue());
        assertEquals(3.1, ((DoubleValue) call(math, "max", new Int64Value(2), new DoubleValue(3.1))).getDoubleValue());
    }
}
