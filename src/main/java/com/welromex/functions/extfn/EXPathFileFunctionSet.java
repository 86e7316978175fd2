/*
 * Implements the file-module functions over java.nio.file. A call enters FileFunction.call, which
 * hands the function's local name and arguments to run; run dispatches on that name to small
 * static helpers. The helpers path, source, target and directory turn an argument's string into a
 * Path and check it, raising module error codes such as no-dir or is-dir before any I/O starts.
 * Helpers that return file names go through show, which adds a trailing separator to directories.
 * The only shared state is the single library instance; every call works on its own arguments.
 */
package com.welromex.functions.extfn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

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
 * java.nio.file; every name is bound to {@link FileFunction}, which runs the operation of its name
 * and turns Java's file errors into the module's error codes. This is the module's smallest working
 * form: written items are plain markup and text, and serialization parameters are read as name/value
 * pairs.
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    /**
     * Built once when the class loads; the private constructor means getInstance is the only way
     * to reach the registrations.
     */
    private static final EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Get the single instance of the library.
     */
    public static EXPathFileFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Each registration gives a local name with its minimum and maximum arity, so run may index
     * a[i] only when a.length shows that argument is there. For example, "list" takes one to three
     * arguments: the directory, a recursive flag and a glob.
     */
    private EXPathFileFunctionSet() {
        register("exists", 1, 1, FileFunction.class);
        register("is-dir", 1, 1, FileFunction.class);
        register("is-file", 1, 1, FileFunction.class);
        register("last-modified", 1, 1, FileFunction.class);
        register("size", 1, 1, FileFunction.class);
        register("write", 2, 3, FileFunction.class);
        register("write-text", 2, 3, FileFunction.class);
        register("write-text-lines", 2, 3, FileFunction.class);
        register("append", 2, 3, FileFunction.class);
        register("append-text", 2, 3, FileFunction.class);
        register("append-text-lines", 2, 3, FileFunction.class);
        register("append-binary", 2, 2, FileFunction.class);
        register("write-binary", 2, 3, FileFunction.class);
        register("copy", 2, 2, FileFunction.class);
        register("move", 2, 2, FileFunction.class);
        register("create-dir", 1, 1, FileFunction.class);
        register("create-temp-dir", 2, 3, FileFunction.class);
        register("create-temp-file", 2, 3, FileFunction.class);
        register("delete", 1, 2, FileFunction.class);
        register("list", 1, 3, FileFunction.class);
        register("read-binary", 1, 3, FileFunction.class);
        register("read-text", 1, 2, FileFunction.class);
        register("read-text-lines", 1, 2, FileFunction.class);
        register("name", 1, 1, FileFunction.class);
        register("parent", 1, 1, FileFunction.class);
        register("children", 1, 1, FileFunction.class);
        register("path-to-native", 1, 1, FileFunction.class);
        register("path-to-uri", 1, 1, FileFunction.class);
        register("resolve-path", 1, 1, FileFunction.class);
        register("dir-separator", 0, 0, FileFunction.class);
        register("line-separator", 0, 0, FileFunction.class);
        register("path-separator", 0, 0, FileFunction.class);
        register("temp-dir", 0, 0, FileFunction.class);
        register("current-dir", 0, 0, FileFunction.class);
        register("base-dir", 0, 0, FileFunction.class);
    }

    /**
     * The namespace of the EXPath File module.
     */
    @Override
    public String getNamespace() {
        return "http://expath.org/ns/file";
    }

    /**
     * A function of the module, bound to each of its names.
     */
    public static class FileFunction extends SystemFunction {

        /**
         * Run the operation of the function's local name. Java's missing file and non-empty
         * directory errors become file:not-found and file:is-dir, other I/O errors file:io-error,
         * and an unknown character set file:unknown-encoding.
         */
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The namespace is fixed by getNamespace, so the local part alone picks the branch in
            // run.
            String name = getFunctionName().getLocalPart();
            try {
                return run(name, arguments);
            } catch (IOException e) {
                // The exception class picks the error code. For example, read-text of a missing
                // file throws NoSuchFileException and becomes not-found, while deleting a
                // non-empty directory without the recursive flag gives DirectoryNotEmptyException
                // and becomes is-dir.
                throw new XPathException("file:" + name + ": " + e, e instanceof NoSuchFileException ? "not-found"
                        : e instanceof DirectoryNotEmptyException ? "is-dir" : "io-error");
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                // Charset.forName raises these when charset is given a bad or unsupported name as
                // an encoding argument.
                throw new XPathException("Unknown encoding " + e.getMessage(), "unknown-encoding");
            }
        }

        private Sequence run(String name, Sequence[] a) throws XPathException, IOException {
            switch (name) {
                case "exists":
                    return BooleanValue.get(Files.exists(path(a[0])));
                case "is-dir":
                    return BooleanValue.get(Files.isDirectory(path(a[0])));
                case "is-file":
                    return BooleanValue.get(Files.isRegularFile(path(a[0])));
                case "last-modified":
                    return lastModified(path(a[0]));
                case "size":
                    // Directories report size 0 rather than their size on disk; for a file,
                    // Files.size gives its byte count.
                    return new Int64Value(Files.isDirectory(path(a[0])) ? 0 : Files.size(path(a[0])));
                case "write":
                case "append":
                    // The append flag comes from the name prefix, so "append" and "append-text"
                    // share code with their write counterparts. serialize reads both the items and
                    // the optional parameters.
                    return store(a[0], serialize(a), name.startsWith("append"));
                case "write-text":
                case "append-text":
                    // The empty terminator joins the string values with nothing between them. The
                    // charset is the third argument, or UTF-8 when it is absent.
                    return store(a[0], text(a[1], "").getBytes(charset(a, 2)), name.startsWith("append"));
                case "write-text-lines":
                case "append-text-lines":
                    // Every line, the last included, is followed by the platform separator. On
                    // Unix, ("a","b") is stored as "a\nb\n".
                    return store(a[0], text(a[1], System.lineSeparator()).getBytes(charset(a, 2)),
                            name.startsWith("append"));
                case "append-binary":
                    return store(a[0], binary(a[1]), true);
                case "write-binary":
                    // With two arguments the whole file is replaced. With three, the bytes are
                    // written at an offset inside the existing content, and the bytes around them
                    // are kept.
                    return a.length == 2 ? store(a[0], binary(a[1]), false) : writeBinary(a);
                case "copy":
                    return transfer(a, false);
                case "move":
                    return transfer(a, true);
                case "create-dir":
                    return createDirectory(path(a[0]));
                case "create-temp-dir":
                    return temporary(a, true);
                case "create-temp-file":
                    return temporary(a, false);
                case "delete":
                    // Recursion is on only when a second argument is given and its first item is
                    // true; that item is cast to BooleanValue.
                    return delete(path(a[0]), a.length > 1 && ((BooleanValue) a[1].head()).effectiveBooleanValue());
                case "list":
                    return list(a);
                case "read-binary":
                    return readBinary(a);
                case "read-text":
                    // The whole file is read into memory and then decoded; source has already
                    // refused a directory.
                    return new StringValue(new String(Files.readAllBytes(source(a[0])), charset(a, 1)));
                case "read-text-lines":
                    return lines(new String(Files.readAllBytes(source(a[0])), charset(a, 1)));
                case "name":
                    // getFileName is null for a root such as "/", which gives the empty string
                    // here.
                    return new StringValue(Objects.toString(path(a[0]).getFileName(), ""));
                case "parent":
                    return parent(path(a[0]));
                case "children":
                    return children(directory(a[0]));
                case "path-to-native":
                    // toRealPath resolves symbolic links and needs the file to exist, so a missing
                    // path surfaces as not-found.
                    return show(path(a[0]).toRealPath(), null);
                case "path-to-uri":
                    return new AnyURIValue(path(a[0]).toAbsolutePath().toUri().toString());
                case "resolve-path":
                    // normalize removes "." and ".." without asking the file system, so unlike
                    // path-to-native this works for paths that do not exist.
                    return show(path(a[0]).toAbsolutePath().normalize(), null);
                case "dir-separator":
                    return new StringValue(File.separator);
                case "line-separator":
                    return new StringValue(System.lineSeparator());
                case "path-separator":
                    return new StringValue(File.pathSeparator);
                case "temp-dir":
                    return new StringValue(asDirectory(Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath()));
                case "current-dir":
                    return new StringValue(asDirectory(Path.of("").toAbsolutePath()));
                case "base-dir":
                    // Uses the static base URI kept for the calling expression, which may be
                    // absent.
                    return baseDirectory(getRetainedStaticContext());
                default:
                    // Reached only by a name registered in the constructor but missing from this
                    // switch.
                    throw new XPathException("Unknown function file:" + name);
            }
        }
    }

    /**
     * A string starting with "file:" is read as a URI, any other as a native path. Both Path.of
     * forms signal bad input with IllegalArgumentException (InvalidPathException is a subclass),
     * which becomes invalid-path.
     */
    private static Path path(Sequence arg) throws XPathException {
        String s = arg.head().getStringValue();
        try {
            return s.startsWith("file:") ? Path.of(URI.create(s)) : Path.of(s);
        } catch (IllegalArgumentException e) {
            throw new XPathException("Invalid path " + s + ": " + e.getMessage(), "invalid-path");
        }
    }

    /**
     * A file to read: file:is-dir for a directory.
     */
    private static Path source(Sequence arg) throws XPathException {
        // A path that does not exist passes this check; the later read then fails with not-found.
        Path p = path(arg);
        if (Files.isDirectory(p)) {
            throw new XPathException(p + " is a directory", "is-dir");
        }
        return p;
    }

    /**
     * A file to write: file:is-dir for a directory, file:no-dir when its parent directory is missing.
     */
    private static Path target(Sequence arg) throws XPathException {
        // Calling source first makes is-dir win over no-dir. toAbsolutePath gives a bare name such
        // as "out.xml" the current directory as its parent.
        Path p = source(arg);
        Path parent = p.toAbsolutePath().getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new XPathException("The parent directory of " + p + " does not exist", "no-dir");
        }
        return p;
    }

    /**
     * An existing directory, else file:no-dir.
     */
    private static Path directory(Sequence arg) throws XPathException {
        Path p = path(arg);
        if (!Files.isDirectory(p)) {
            throw new XPathException(p + " is not a directory", "no-dir");
        }
        return p;
    }

    /**
     * With no options, Files.write creates or truncates the file. CREATE with APPEND adds to the
     * end and creates the file if it is missing.
     */
    private static Sequence store(Sequence file, byte[] bytes, boolean append) throws XPathException, IOException {
        Files.write(target(file), bytes, append
                ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND} : new OpenOption[0]);
        return EmptySequence.getInstance();
    }

    /**
     * Copy or move a file or directory; into the target when that is a directory.
     */
    private static Sequence transfer(Sequence[] a, boolean move) throws XPathException, IOException {
        Path source = path(a[0]);
        Path target = path(a[1]);
        if (!Files.exists(source)) {
            throw new XPathException(source + " does not exist", "not-found");
        }
        if (Files.isDirectory(target)) {
            // Copying a.xml onto an existing directory d targets d/a.xml.
            target = target.resolve(source.getFileName());
        } else if (Files.isDirectory(source) && Files.exists(target)) {
            // A directory may not land on an existing non-directory target.
            throw new XPathException(target + " is an existing file", "exists");
        }
        // Checked after the resolve above, so the parent tested is the one the entry will really
        // go into.
        if (!Files.isDirectory(target.toAbsolutePath().getParent())) {
            throw new XPathException("The parent directory of " + target + " does not exist", "no-dir");
        }
        if (move) {
            // REPLACE_EXISTING lets a moved file overwrite an existing file at the target.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            // walk lists each directory before its contents, so directories exist before files are
            // copied into them. For a single-file source, walk returns just that file, relativize
            // gives an empty path, and to is the target itself.
            for (Path p : walk(source, Integer.MAX_VALUE)) {
                Path to = target.resolve(source.relativize(p));
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return EmptySequence.getInstance();
    }

    private static Sequence lastModified(Path p) throws IOException, XPathException {
        Instant t = Files.getLastModifiedTime(p).toInstant();
        // Passes both seconds and nanoseconds, so the sub-second part of the timestamp is kept.
        return DateTimeValue.fromJavaInstant(t.getEpochSecond(), t.getNano());
    }

    private static Sequence writeBinary(Sequence[] a) throws XPathException, IOException {
        long offset = integer(a[2]);
        // CREATE and WRITE without TRUNCATE_EXISTING keep the current bytes; try-with-resources
        // closes the channel even when the range check throws.
        try (FileChannel channel = FileChannel.open(target(a[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // An offset equal to the size appends at the end. For a 10-byte file, offset 10 is
            // accepted and 11 gives out-of-range.
            if (offset < 0 || offset > channel.size()) {
                throw new XPathException("Offset " + offset + " is outside the file", "out-of-range");
            }
            channel.write(ByteBuffer.wrap(binary(a[1])), offset);
        }
        return EmptySequence.getInstance();
    }

    private static Sequence createDirectory(Path dir) throws XPathException, IOException {
        // Walks from the directory up to the root, so creating a/b/c when a/b is a regular file
        // gives exists rather than an I/O error.
        for (Path p = dir.toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isRegularFile(p)) {
                throw new XPathException(p + " is an existing file", "exists");
            }
        }
        // createDirectories does nothing for directories that already exist, so repeating the call
        // is not an error.
        Files.createDirectories(dir);
        return EmptySequence.getInstance();
    }

    /**
     * Delete a file, or a directory with all it holds when recursive, each entry after its contents.
     */
    private static Sequence delete(Path p, boolean recursive) throws IOException {
        List<Path> all = new ArrayList<Path>();
        // Without the recursive flag only p itself is deleted; a non-empty directory then fails in
        // Files.delete.
        if (recursive && Files.isDirectory(p)) {
            all.addAll(walk(p, Integer.MAX_VALUE));
        } else {
            all.add(p);
        }
        // A parent path is a prefix of its descendants and so sorts before them; reversing the
        // order deletes contents first. For example, d, d/x, d/x/f become d/x/f, d/x, d.
        all.sort(Comparator.reverseOrder());
        for (Path q : all) {
            Files.delete(q);
        }
        return EmptySequence.getInstance();
    }

    private static Sequence list(Sequence[] a) throws XPathException, IOException {
        Path dir = directory(a[0]);
        boolean recursive = a.length > 1 && ((BooleanValue) a[1].head()).effectiveBooleanValue();
        // The glob is built from the third argument's string and matched against each entry's name
        // alone, not its relative path.
        PathMatcher glob = a.length > 2 ? dir.getFileSystem().getPathMatcher("glob:" + a[2].head().getStringValue()) : null;
        // Depth 1 lists direct entries only; the recursive flag lifts the limit.
        List<Path> all = walk(dir, recursive ? Integer.MAX_VALUE : 1);
        // walk always puts the start directory first, and that entry is dropped here.
        all.remove(0);
        Collections.sort(all);
        List<Item> out = new ArrayList<Item>();
        for (Path p : all) {
            if (glob == null || glob.matches(p.getFileName())) {
                // Names are shown relative to the listed directory, with a trailing separator for
                // subdirectories.
                out.add(show(p, dir));
            }
        }
        return new SequenceExtent(out);
    }

    private static Sequence children(Path dir) throws IOException {
        // Same walk as list without recursion, but the entries are shown as absolute paths.
        List<Path> all = walk(dir, 1);
        all.remove(0);
        Collections.sort(all);
        List<Item> out = new ArrayList<Item>();
        for (Path p : all) {
            out.add(show(p, null));
        }
        return new SequenceExtent(out);
    }

    /**
     * The paths under a start down to a depth, the start first and each directory before its contents,
     * in the order and with the links unfollowed as by Files.walk.
     */
    private static List<Path> walk(Path start, int depth) throws IOException {
        final List<Path> all = new ArrayList<Path>();
        // No FOLLOW_LINKS, so symbolic links are reported rather than entered. At the depth limit,
        // walkFileTree passes directories to visitFile, so subdirectories still appear when depth
        // is 1. SimpleFileVisitor rethrows failures to read an entry.
        Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), depth, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                all.add(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                all.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
        return all;
    }

    private static Sequence readBinary(Sequence[] a) throws XPathException, IOException {
        byte[] all = Files.readAllBytes(source(a[0]));
        // The offset defaults to 0, and the length defaults to the rest of the file. For 10 bytes
        // with offset 4, the length is 6 and bytes 4 to 9 are returned.
        long offset = a.length > 1 ? integer(a[1]) : 0;
        long length = a.length > 2 ? integer(a[2]) : all.length - offset;
        if (offset < 0 || length < 0 || offset + length > all.length) {
            throw new XPathException("Offset " + offset + " and length " + length + " are outside the file", "out-of-range");
        }
        // The bounds check against the array length keeps both int casts in range.
        return new Base64BinaryValue(Arrays.copyOfRange(all, (int) offset, (int) (offset + length)));
    }

    /**
     * The lines of a text, split at CR, LF or CRLF, without their terminators.
     */
    private static Sequence lines(String text) throws IOException {
        List<Item> out = new ArrayList<Item>();
        // readLine ends a line at CR, LF or CRLF, and a final terminator adds no empty last line,
        // so "a\nb\n" gives "a" and "b".
        BufferedReader reader = new BufferedReader(new StringReader(text));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.add(new StringValue(line));
        }
        return new SequenceExtent(out);
    }

    private static Sequence parent(Path p) {
        // Normalizing first means ".." segments are removed before the parent is taken; a root has
        // no parent and yields the empty sequence.
        Path parent = p.toAbsolutePath().normalize().getParent();
        return parent == null ? EmptySequence.getInstance() : new StringValue(asDirectory(parent));
    }

    private static Sequence baseDirectory(RetainedStaticContext rsc) {
        String base = rsc == null ? null : rsc.getStaticBaseURI();
        // Only a file: base URI counts. resolve(".") drops the last segment, so file:/x/q.xq gives
        // /x/ followed by the separator.
        return base == null || !base.startsWith("file:") ? EmptySequence.getInstance()
                : new StringValue(asDirectory(Path.of(URI.create(base).resolve("."))));
    }

    private static Sequence temporary(Sequence[] a, boolean directory) throws XPathException, IOException {
        // A third argument must name an existing directory; without one the system temporary
        // directory is used.
        Path in = a.length > 2 ? directory(a[2]) : Path.of(System.getProperty("java.io.tmpdir"));
        // The first two arguments are the name prefix and suffix, and Files.createTempFile picks a
        // name no other file uses.
        Path p = Files.createTempFile(in, a[0].head().getStringValue(), a[1].head().getStringValue());
        if (directory) {
            // A temporary directory is made by creating a unique file and then replacing it with a
            // directory of the same name.
            Files.delete(p);
            Files.createDirectory(p);
        }
        return show(p, null);
    }

    /**
     * The path, absolute or relative to a base, ending with the separator for a directory.
     */
    private static StringValue show(Path p, Path base) {
        // With a base, list gets names relative to it; without one, the path is made absolute.
        Path shown = base == null ? p.toAbsolutePath() : base.relativize(p);
        return new StringValue(Files.isDirectory(p) ? asDirectory(shown) : shown.toString());
    }

    private static String asDirectory(Path p) {
        String s = p.toString();
        // Avoids a doubled separator for a root path such as "/".
        return s.endsWith(File.separator) ? s : s + File.separator;
    }

    private static long integer(Sequence arg) throws XPathException {
        return ((NumericValue) arg.head()).longValue();
    }

    private static byte[] binary(Sequence arg) throws XPathException {
        return ((Base64BinaryValue) arg.head()).getBinaryValue();
    }

    private static Charset charset(Sequence[] a, int index) throws XPathException {
        // The argument at index holds the encoding name when present; UTF-8 is the default.
        return a.length > index ? Charset.forName(a[index].head().getStringValue()) : StandardCharsets.UTF_8;
    }

    /**
     * The string values of the items, each followed by the terminator.
     */
    private static String text(Sequence items, String terminator) throws XPathException {
        StringBuilder out = new StringBuilder();
        SequenceIterator iter = items.iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.append(item.getStringValue()).append(terminator);
        }
        return out.toString();
    }

    /**
     * The items serialized: nodes as markup, adjacent atomic values separated by a space.
     */
    private static byte[] serialize(Sequence[] a) throws XPathException {
        Properties props = new Properties();
        // An empty parameter argument has a null head. Each child element's local name becomes a
        // property name, and its "value" attribute becomes the value.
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
                // Once output has started, later nodes omit the XML declaration, so only a node
                // written first may carry one. The property stays set for all later nodes.
                if (out.getBuffer().length() > 0) {
                    props.setProperty("omit-xml-declaration", "yes");
                }
                QueryResult.serialize((NodeInfo) item, new StreamResult(out), props);
            } else {
                // A space goes only between consecutive atomic values, so (1, 2, <a/>, 3) becomes
                // "1 2<a/>3".
                out.write((atomic ? " " : "") + item.getStringValue());
            }
            atomic = !(item instanceof NodeInfo);
        }
        // The encoding parameter, if any, chooses the bytes; otherwise the text is stored as
        // UTF-8.
        return out.toString().getBytes(Charset.forName(props.getProperty("encoding", "UTF-8")));
    }
}
