/*
 * Loads an export package written as a string, with one top-level instruction per enterprise
 * expression kind. It then checks the class of each loaded expression and the string produced by
 * evaluating it. The configuration, doc and eval come from the EETrees base class. makeFunction is
 * checked separately for which names yield a streamable function.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import com.welromex.ee.optim.*;
import com.welromex.ee.stream.*;

import net.sf.saxon.expr.*;
import net.sf.saxon.om.*;

class PackageLoaderEETest extends EETrees {

    static String atomic(String role, String value) {
        // The role attribute is left out when role is null; every value is typed xs:string.
        return "<atomic" + (role == null ? "" : " role='" + role + "'") + " val='" + value + "' type='xs:string'/>";
    }

    static String strings(String... values) {
        StringBuilder sb = new StringBuilder("<block>");
        for (String v : values) {
            sb.append(atomic(null, v));
        }
        return sb.append("</block>").toString();
    }

    /**
     * Binds variable v to the value, in scope for the body.
     */
    static String let(String value, String body) {
        return "<let var='v'>" + value + body + "</let>";
    }

    @Test
    void enterpriseExpressionsFromAnExport(@TempDir Path dir) throws Exception {
        // The streamed document's string value is a followed by c, giving the expected "ac".
        Path file = Files.writeString(dir.resolve("in.xml"), "<doc>a<b>c</b></doc>");
        String xyz = strings("x", "y", "z");
        String export = "<package xmlns='http://ns.welromex.com/xslt/export'>"
                + "<gcEE op='='>" + strings("a", "b") + strings("b", "c") + "</gcEE>"
                + let(xyz, "<indexedLookup><varRef name='v'/>" + strings("w", "y") + "</indexedLookup>")
                + let(xyz, "<indexedFilter use='left'><varRef name='v'/><vc op='eq'><dot/>" + atomic(null, "y") + "</vc></indexedFilter>")
                + let(xyz, "<indexedFilter2><varRef role='base' name='v'/><dot role='use'/>" + strings("z", "x").replace("<block>", "<block role='search'>") + "</indexedFilter2>")
                + let(atomic(null, "b"), "<switch><varRef role='value' name='v'/>" + atomic("default", "none")
                        + "<case>" + atomic(null, "a") + atomic(null, "A") + "</case><case>" + atomic(null, "b") + atomic(null, "B") + "</case></switch>")
                + "<stream flags='s' accum='Q{urn:a}n'>" + atomic("href", file.toUri().toString()) + "<dot role='body'/></stream>"
                + "</package>";
        // Loading starts at the package element, the first child of the parsed document.
        List<Expression> loaded = new PackageLoaderEE(config).loadPackage(doc(export, null).iterateAxis(AxisInfo.CHILD).next());
        Class<?>[] kinds = {GeneralComparisonEE.class, IndexedLookupExpression.class, IndexedFilterExpression.class,
            IndexedFilterExpression.class, SwitchExpression.class, StreamInstr.class};
        // Traces: (a, b) = (b, c) holds through b. Looking up (w, y) in (x, y, z) finds y. The
        // filter keeps y. Searching (z, x) keeps the base order, x then z. The switch on b picks
        // B.
        String[] values = {"true", "true", "y", "x z", "B", "ac"};
        for (int i = 0; i < kinds.length; i++) {
            Expression e = loaded.get(i);
            // Let-wrapped instructions are checked by their body, since the let itself is the
            // loaded expression.
            assertInstanceOf(kinds[i], e instanceof LetExpression ? ((LetExpression) e).getAction() : e);
            assertEquals(values[i], eval(e));
        }
        // "S" yields a streamable function and the empty name does not.
        assertInstanceOf(StreamableUserFunction.class, new PackageLoaderEE(config).makeFunction("S"));
        assertFalse(new PackageLoaderEE(config).makeFunction("") instanceof StreamableUserFunction);
    }
}
