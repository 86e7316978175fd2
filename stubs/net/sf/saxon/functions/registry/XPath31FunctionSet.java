// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.Concat;
import net.sf.saxon.functions.CoreFunction;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.Data_1;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.Last;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.NotFn;
import net.sf.saxon.functions.Outermost;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.functions.Root;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.functions.Subsequence;

public class XPath31FunctionSet extends BuiltInFunctionSet {

    private static final XPath31FunctionSet THE_INSTANCE = new XPath31FunctionSet();

    protected XPath31FunctionSet() {
        register("data", 1, 1, Data_1.class);
        register("doc", 1, 1, Doc.class);
        register("exists", 1, 1, Exists.class);
        register("snapshot", 1, 1, SnapshotFn.class);
        register("string-length", 1, 1, StringLength_1.class);
        register("concat", 2, 9, Concat.class);
        register("count", 1, 1, Count.class);
        register("distinct-values", 1, 1, DistinctValues.class);
        register("empty", 1, 1, Empty.class);
        register("index-of", 2, 2, IndexOf.class);
        register("not", 1, 1, NotFn.class);
        register("outermost", 1, 1, Outermost.class);
        register("remove", 2, 2, Remove.class);
        register("reverse", 1, 1, Reverse.class);
        register("string", 1, 1, StringFn.class);
        register("subsequence", 2, 3, Subsequence.class);
        register("min", 1, 1, Minimax.class);
        register("max", 1, 1, Minimax.class);
        register("root", 1, 1, Root.class);
        register("last", 0, 0, Last.class);
        String[] core = CoreFunction.ARITIES.split(" ");
        for (int i = 0; i < core.length; i += 3) {
            register(core[i], Integer.parseInt(core[i + 1]), Integer.parseInt(core[i + 2]), CoreFunction.class);
        }
    }

    public static XPath31FunctionSet getInstance() {
        return THE_INSTANCE;
    }
}
