package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;

import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.om.*;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.*;
import net.sf.saxon.value.*;

class EXPathFileFunctionSetTest {

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final IndependentContext env = new IndependentContext(config);

    List<String> call(String local, Object... args) throws XPathException {
        Sequence[] values = new Sequence[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            values[i] = a instanceof String ? new StringValue((String) a) : a instanceof Integer ? new Int64Value((Integer) a)
                    : a instanceof Boolean ? BooleanValue.get((Boolean) a) : (Sequence) a;
        }
        List<String> out = new ArrayList<>();
        SequenceIterator iter = EXPathFileFunctionSet.getInstance().getFunctionItem(new SymbolicName.F(new StructuredQName(
                "file", "http://expath.org/ns/file", local), args.length), env).call(null, values).iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.add(item.getStringValue());
        }
        return out;
    }

    @Test
    void roundTrip(@TempDir Path dir) throws Exception {
        String d = dir + "/", a = d + "a.txt", sub = d + "sub/";
        call("write-text", a, "one");
        call("append-text-lines", a, new SequenceExtent(List.of(new StringValue("two"), new StringValue("three"))));
        call("append-binary", a, new Base64BinaryValue("!".getBytes()));
        call("write-binary", a, new Base64BinaryValue("ON".getBytes()), 0);
        assertEquals(List.of("ONetwo\nthree\n!"), call("read-text", a));
        assertEquals(List.of("ONetwo", "three", "!"), call("read-text-lines", a));
        assertEquals(List.of("ZXR3"), call("read-binary", a, 2, 3));
        call("create-dir", sub + "deep");
        call("copy", a, sub);
        call("move", sub + "a.txt", sub + "deep/b.txt");
        assertEquals(List.of("a.txt", "sub/", "sub/deep/", "sub/deep/b.txt"), call("list", d, true));
        assertEquals(List.of("a.txt", "sub/deep/b.txt"), call("list", d, true, "?.txt"));
        env.setBaseURI(dir.toUri() + "query.xq");
        assertEquals(List.of(d), call("base-dir"));
        call("delete", sub, true);
        assertEquals(List.of("false"), call("exists", sub));
    }

    @Test
    void errorCodes(@TempDir Path dir) throws Exception {
        String d = dir + "/", a = d + "a.txt";
        call("write-text", a, "abc");
        call("create-dir", d + "full/x");
        Object[][] cases = {{"not-found", "read-text", d + "none"},
                {"no-dir", "list", d + "none"}, {"no-dir", "write-text", d + "none/x", "v"}, {"is-dir", "read-text", d},
                {"is-dir", "delete", d + "full"}, {"exists", "create-dir", a + "/sub"}, {"exists", "copy", d + "full", a},
                {"out-of-range", "read-binary", a, 2, 5}, {"unknown-encoding", "read-text", a, "no-such-charset"},
                {"invalid-path", "exists", "a\0b"}};
        for (Object[] c : cases) {
            Object[] args = Arrays.copyOfRange(c, 2, c.length);
            assertEquals(c[0], assertThrows(XPathException.class, () -> call((String) c[1], args)).getErrorCodeLocalPart(), c[1] + "");
        }
    }
}
