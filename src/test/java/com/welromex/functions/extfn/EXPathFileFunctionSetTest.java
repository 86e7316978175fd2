/*
 * Exercises the EXPath file module by calling its function items directly, with no query compiled.
 * call() turns Java strings, ints and booleans into the matching atomic values and passes any
 * other argument through as a Sequence. It looks the function up by local name and argument count,
 * then flattens the result into string values. roundTrip chains writes, appends, reads, directory
 * changes and listings inside one temporary directory, so each step depends on the state the
 * previous one left. errorCodes checks that each failure surfaces as an XPathException whose
 * message contains an expected fragment.
 */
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
            // Integers become Int64Value and booleans BooleanValue; any other argument must
            // already be a Sequence, or the cast throws ClassCastException.
            values[i] = a instanceof String ? new StringValue((String) a) : a instanceof Integer ? new Int64Value((Integer) a)
                    : a instanceof Boolean ? BooleanValue.get((Boolean) a) : (Sequence) a;
        }
        List<String> out = new ArrayList<>();
        // The arity is the number of supplied arguments, so a test picks an overload, such as
        // read-binary with offset and length or list with a glob, just by how many arguments it
        // passes.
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
        // Each appended line gets a trailing newline but "one" did not, so the file now reads
        // "onetwo\nthree\n".
        call("append-text-lines", a, new SequenceExtent(List.of(new StringValue("two"), new StringValue("three"))));
        call("append-binary", a, new Base64BinaryValue("!".getBytes()));
        // Writing "ON" at offset 0 overwrites the first two bytes in place: "onetwo\nthree\n!"
        // becomes "ONetwo\nthree\n!", and the rest of the file is kept.
        call("write-binary", a, new Base64BinaryValue("ON".getBytes()), 0);
        assertEquals(List.of("ONetwo\nthree\n!"), call("read-text", a));
        assertEquals(List.of("ONetwo", "three", "!"), call("read-text-lines", a));
        // Three bytes are read starting at offset 2, and the resulting base64Binary value is
        // compared by its string form.
        assertEquals(List.of("ZXR3"), call("read-binary", a, 2, 3));
        call("create-dir", sub + "deep");
        call("copy", a, sub);
        call("move", sub + "a.txt", sub + "deep/b.txt");
        // The recursive listing gives paths relative to d, with a trailing "/" on directories; the
        // copy into sub was then moved to deep/b.txt, so sub itself holds no file.
        assertEquals(List.of("a.txt", "sub/", "sub/deep/", "sub/deep/b.txt"), call("list", d, true));
        // The glob "?.txt" matches one-character file names only, so the directories drop out of
        // the listing.
        assertEquals(List.of("a.txt", "sub/deep/b.txt"), call("list", d, true, "?.txt"));
        // base-dir reads the static base URI, so it must be set first; the expected value equals d
        // because d already ends with "/".
        env.setBaseURI(dir.toUri() + "query.xq");
        assertEquals(List.of(d), call("base-dir"));
        // The recursive flag lets delete remove sub even though it still contains deep/b.txt.
        call("delete", sub, true);
        assertEquals(List.of("false"), call("exists", sub));
    }

    @Test
    void errorCodes(@TempDir Path dir) throws Exception {
        String d = dir + "/", a = d + "a.txt";
        call("write-text", a, "abc");
        // Creating full/x makes full a non-empty directory, which the delete case below depends
        // on.
        call("create-dir", d + "full/x");
        // each error's message, as the module raises it with its code
        Object[][] cases = {{"NoSuchFileException", "read-text", d + "none"},
                {"none is not a directory", "list", d + "none"}, {"The parent directory of", "write-text", d + "none/x", "v"},
                {" is a directory", "read-text", d}, {"DirectoryNotEmptyException", "delete", d + "full"},
                {"a.txt is an existing file", "create-dir", a + "/sub"}, {"a.txt is an existing file", "copy", d + "full", a},
                {"Offset 2 and length 5 are outside the file", "read-binary", a, 2, 5},
                {"Unknown encoding no-such-charset", "read-text", a, "no-such-charset"}, {"Nul character not allowed", "exists", "a\0b"}};
        for (Object[] c : cases) {
            // Each row holds the expected message fragment, then the function's local name, then
            // its arguments, so the first two entries are dropped before the call.
            Object[] args = Arrays.copyOfRange(c, 2, c.length);
            String message = assertThrows(XPathException.class, () -> call((String) c[1], args)).getMessage();
            assertTrue(message.contains((String) c[0]), message);
        }
    }
}
