package com.welromex.functions.extfn;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The function library of the EXPath File Module 1.0 (namespace http://expath.org/ns/file), part of
 * the built-in extension functions of a licensed configuration. Each function is a small operation on
 * java.nio.file held in one table under its name; every name is bound to {@link FileFunction}, which
 * runs the operation of its name and turns Java's file errors into the module's error codes. This is
 * the module's smallest working form: written items are plain markup and text, and serialization
 * parameters are read as name/value pairs.
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    private interface Operation {
        Sequence run(Sequence[] args, SystemFunction function) throws XPathException, IOException;
    }

    private static final Map<String, Operation> OPERATIONS = new HashMap<>();

    private static final EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Get the single instance of the library.
     */
    public static EXPathFileFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private EXPathFileFunctionSet() {
        define("exists", 1, 1, (a, f) -> BooleanValue.get(Files.exists(path(a[0]))));
        define("is-dir", 1, 1, (a, f) -> BooleanValue.get(Files.isDirectory(path(a[0]))));
        define("is-file", 1, 1, (a, f) -> BooleanValue.get(Files.isRegularFile(path(a[0]))));
        define("last-modified", 1, 1, (a, f) -> {
            Instant t = Files.getLastModifiedTime(path(a[0])).toInstant();
            return DateTimeValue.fromJavaInstant(t.getEpochSecond(), t.getNano());
        });
        define("size", 1, 1, (a, f) -> new Int64Value(Files.isDirectory(path(a[0])) ? 0 : Files.size(path(a[0]))));
        for (boolean append : new boolean[]{false, true}) {
            String verb = append ? "append" : "write";
            define(verb, 2, 3, (a, f) -> store(a[0], serialize(a), append));
            define(verb + "-text", 2, 3, (a, f) -> store(a[0], text(a[1], "").getBytes(charset(a, 2)), append));
            define(verb + "-text-lines", 2, 3, (a, f) -> store(a[0], text(a[1], System.lineSeparator()).getBytes(charset(a, 2)), append));
        }
        define("append-binary", 2, 2, (a, f) -> store(a[0], binary(a[1]), true));
        define("write-binary", 2, 3, (a, f) -> {
            if (a.length == 2) {
                return store(a[0], binary(a[1]), false);
            }
            long offset = integer(a[2]);
            try (FileChannel channel = FileChannel.open(target(a[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                if (offset < 0 || offset > channel.size()) {
                    throw new XPathException("Offset " + offset + " is outside the file", "out-of-range");
                }
                channel.write(ByteBuffer.wrap(binary(a[1])), offset);
            }
            return EmptySequence.getInstance();
        });
        define("copy", 2, 2, (a, f) -> transfer(a, false));
        define("move", 2, 2, (a, f) -> transfer(a, true));
        define("create-dir", 1, 1, (a, f) -> {
            for (Path p = path(a[0]).toAbsolutePath(); p != null; p = p.getParent()) {
                if (Files.isRegularFile(p)) {
                    throw new XPathException(p + " is an existing file", "exists");
                }
            }
            Files.createDirectories(path(a[0]));
            return EmptySequence.getInstance();
        });
        define("create-temp-dir", 2, 3, (a, f) -> temporary(a, true));
        define("create-temp-file", 2, 3, (a, f) -> temporary(a, false));
        define("delete", 1, 2, (a, f) -> {
            Path p = path(a[0]);
            boolean recursive = a.length > 1 && ((BooleanValue) a[1].head()).effectiveBooleanValue();
            try (Stream<Path> all = recursive && Files.isDirectory(p) ? Files.walk(p) : Stream.of(p)) {
                for (Path q : all.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(q);
                }
            }
            return EmptySequence.getInstance();
        });
        define("list", 1, 3, (a, f) -> {
            Path dir = directory(a[0]);
            boolean recursive = a.length > 1 && ((BooleanValue) a[1].head()).effectiveBooleanValue();
            PathMatcher glob = a.length > 2 ? dir.getFileSystem().getPathMatcher("glob:" + a[2].head().getStringValue()) : null;
            List<Item> out = new ArrayList<>();
            try (Stream<Path> all = Files.walk(dir, recursive ? Integer.MAX_VALUE : 1)) {
                for (Path p : all.skip(1).sorted().toList()) {
                    if (glob == null || glob.matches(p.getFileName())) {
                        out.add(show(p, dir));
                    }
                }
            }
            return new SequenceExtent(out);
        });
        define("read-binary", 1, 3, (a, f) -> {
            byte[] all = Files.readAllBytes(source(a[0]));
            long offset = a.length > 1 ? integer(a[1]) : 0;
            long length = a.length > 2 ? integer(a[2]) : all.length - offset;
            if (offset < 0 || length < 0 || offset + length > all.length) {
                throw new XPathException("Offset " + offset + " and length " + length + " are outside the file", "out-of-range");
            }
            return new Base64BinaryValue(Arrays.copyOfRange(all, (int) offset, (int) (offset + length)));
        });
        define("read-text", 1, 2, (a, f) -> new StringValue(new String(Files.readAllBytes(source(a[0])), charset(a, 1))));
        define("read-text-lines", 1, 2, (a, f) -> new SequenceExtent(
                new String(Files.readAllBytes(source(a[0])), charset(a, 1)).lines().map(StringValue::new).toList()));
        define("name", 1, 1, (a, f) -> {
            Path name = path(a[0]).getFileName();
            return new StringValue(name == null ? "" : name.toString());
        });
        define("parent", 1, 1, (a, f) -> {
            Path parent = path(a[0]).toAbsolutePath().normalize().getParent();
            return parent == null ? EmptySequence.getInstance() : new StringValue(asDirectory(parent));
        });
        define("children", 1, 1, (a, f) -> {
            List<Item> out = new ArrayList<>();
            try (Stream<Path> all = Files.list(directory(a[0]))) {
                for (Path p : all.sorted().toList()) {
                    out.add(show(p, null));
                }
            }
            return new SequenceExtent(out);
        });
        define("path-to-native", 1, 1, (a, f) -> show(path(a[0]).toRealPath(), null));
        define("path-to-uri", 1, 1, (a, f) -> new AnyURIValue(path(a[0]).toAbsolutePath().toUri().toString()));
        define("resolve-path", 1, 1, (a, f) -> show(path(a[0]).toAbsolutePath().normalize(), null));
        define("dir-separator", 0, 0, (a, f) -> new StringValue(File.separator));
        define("line-separator", 0, 0, (a, f) -> new StringValue(System.lineSeparator()));
        define("path-separator", 0, 0, (a, f) -> new StringValue(File.pathSeparator));
        define("temp-dir", 0, 0, (a, f) -> new StringValue(asDirectory(Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath())));
        define("current-dir", 0, 0, (a, f) -> new StringValue(asDirectory(Path.of("").toAbsolutePath())));
        define("base-dir", 0, 0, (a, f) -> {
            RetainedStaticContext rsc = f.getRetainedStaticContext();
            String base = rsc == null ? null : rsc.getStaticBaseURI();
            return base == null || !base.startsWith("file:") ? EmptySequence.getInstance()
                    : new StringValue(asDirectory(Path.of(URI.create(base).resolve("."))));
        });
    }

    private void define(String name, int minArity, int maxArity, Operation operation) {
        OPERATIONS.put(name, operation);
        register(name, minArity, maxArity, FileFunction.class);
    }

    /**
     * The namespace of the EXPath File module.
     */
    @Override
    public String getNamespace() {
        return "http://expath.org/ns/file";
    }

    /**
     * A function of the module: runs the operation registered under its local name. Java's missing
     * file and non-empty directory errors become file:not-found and file:is-dir, other I/O errors
     * file:io-error, and an unknown character set file:unknown-encoding.
     */
    public static class FileFunction extends SystemFunction {
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                return OPERATIONS.get(getFunctionName().getLocalPart()).run(arguments, this);
            } catch (IOException | UncheckedIOException e) {
                IOException io = e instanceof UncheckedIOException ? ((UncheckedIOException) e).getCause() : (IOException) e;
                throw new XPathException("file:" + getFunctionName().getLocalPart() + ": " + io,
                        io instanceof NoSuchFileException ? "not-found" : io instanceof DirectoryNotEmptyException ? "is-dir" : "io-error");
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                throw new XPathException("Unknown encoding " + e.getMessage(), "unknown-encoding");
            }
        }
    }

    private static Path path(Sequence arg) throws XPathException {
        String s = arg.head().getStringValue();
        try {
            return s.startsWith("file:") ? Path.of(URI.create(s)) : Path.of(s);
        } catch (IllegalArgumentException e) {
            throw new XPathException("Invalid path " + s + ": " + e.getMessage(), "invalid-path");
        }
    }

    /** A file to read: file:is-dir for a directory. */
    private static Path source(Sequence arg) throws XPathException {
        Path p = path(arg);
        if (Files.isDirectory(p)) {
            throw new XPathException(p + " is a directory", "is-dir");
        }
        return p;
    }

    /** A file to write: file:is-dir for a directory, file:no-dir when its parent directory is missing. */
    private static Path target(Sequence arg) throws XPathException {
        Path p = source(arg);
        Path parent = p.toAbsolutePath().getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new XPathException("The parent directory of " + p + " does not exist", "no-dir");
        }
        return p;
    }

    /** An existing directory, else file:no-dir. */
    private static Path directory(Sequence arg) throws XPathException {
        Path p = path(arg);
        if (!Files.isDirectory(p)) {
            throw new XPathException(p + " is not a directory", "no-dir");
        }
        return p;
    }

    private static Sequence store(Sequence file, byte[] bytes, boolean append) throws XPathException, IOException {
        Files.write(target(file), bytes, append
                ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND} : new OpenOption[0]);
        return EmptySequence.getInstance();
    }

    /** Copy or move a file or directory; into the target when that is a directory. */
    private static Sequence transfer(Sequence[] a, boolean move) throws XPathException, IOException {
        Path source = path(a[0]);
        Path target = path(a[1]);
        if (!Files.exists(source)) {
            throw new XPathException(source + " does not exist", "not-found");
        }
        if (Files.isDirectory(target)) {
            target = target.resolve(source.getFileName());
        } else if (Files.isDirectory(source) && Files.exists(target)) {
            throw new XPathException(target + " is an existing file", "exists");
        }
        if (!Files.isDirectory(target.toAbsolutePath().getParent())) {
            throw new XPathException("The parent directory of " + target + " does not exist", "no-dir");
        }
        if (move) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (Stream<Path> all = Files.walk(source)) {
                for (Path p : all.toList()) {
                    Path to = target.resolve(source.relativize(p));
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return EmptySequence.getInstance();
    }

    private static Sequence temporary(Sequence[] a, boolean directory) throws XPathException, IOException {
        Path in = a.length > 2 ? directory(a[2]) : Path.of(System.getProperty("java.io.tmpdir"));
        Path p = Files.createTempFile(in, a[0].head().getStringValue(), a[1].head().getStringValue());
        if (directory) {
            Files.delete(p);
            Files.createDirectory(p);
        }
        return show(p, null);
    }

    /** The path, absolute or relative to a base, ending with the separator for a directory. */
    private static StringValue show(Path p, Path base) {
        Path shown = base == null ? p.toAbsolutePath() : base.relativize(p);
        return new StringValue(Files.isDirectory(p) ? asDirectory(shown) : shown.toString());
    }

    private static String asDirectory(Path p) {
        String s = p.toString();
        return s.endsWith(File.separator) ? s : s + File.separator;
    }

    private static long integer(Sequence arg) throws XPathException {
        return ((NumericValue) arg.head()).longValue();
    }

    private static byte[] binary(Sequence arg) throws XPathException {
        return ((Base64BinaryValue) arg.head()).getBinaryValue();
    }

    private static Charset charset(Sequence[] a, int index) throws XPathException {
        return a.length > index ? Charset.forName(a[index].head().getStringValue()) : StandardCharsets.UTF_8;
    }

    /** The string values of the items, each followed by the terminator. */
    private static String text(Sequence items, String terminator) throws XPathException {
        StringBuilder out = new StringBuilder();
        SequenceIterator iter = items.iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.append(item.getStringValue()).append(terminator);
        }
        return out.toString();
    }

    /** The items serialized: nodes as markup, adjacent atomic values separated by a space. */
    private static byte[] serialize(Sequence[] a) throws XPathException {
        Properties props = new Properties();
        if (a.length > 2 && a[2].head() != null) {
            AxisIterator params = ((NodeInfo) a[2].head()).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
            for (NodeInfo p = params.next(); p != null; p = params.next()) {
                props.setProperty(p.getLocalPart(), p.getAttributeValue("", "value"));
            }
        }
        StringWriter out = new StringWriter();
        boolean atomic = false;
        SequenceIterator iter = a[1].iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            if (item instanceof NodeInfo) {
                if (out.getBuffer().length() > 0) {
                    props.setProperty("omit-xml-declaration", "yes");
                }
                QueryResult.serialize((NodeInfo) item, new StreamResult(out), props);
            } else {
                out.write((atomic ? " " : "") + item.getStringValue());
            }
            atomic = !(item instanceof NodeInfo);
        }
        return out.toString().getBytes(Charset.forName(props.getProperty("encoding", "UTF-8")));
    }
}
