package com.welromex.ee.bytecode;

import java.io.PrintWriter;

import net.sf.saxon.z.IntHashMap;

/**
 * This class monitors the behaviour of expressions where bytecode generation is considered
 * when it appears that the expression is being executed multiple times. For that purpose it
 * counts the executions and execution times for both interpretive and byte code implementations
 * of eligible expressions.
 */

public class ByteCodeMonitor {

    /**
     * Statistics are keyed by candidate id, so candidates sharing an id would share one record.
     */
    public ByteCodeMonitor() {
        stats = new IntHashMap<ByteCodeDetails>();
    }

    public IntHashMap<ByteCodeDetails> stats;

    /**
     * Record the compilation of a candidate expression
     *
     * @param candidate the candidate expression
     * @param time      the elapsed time spent in generation
     */

    public synchronized void logCompilation(ByteCodeCandidate candidate, long time) {
        ByteCodeDetails details = obtainDetails(candidate);
        // Compilation may be logged only once per candidate; a second call throws.
        if (details.isCompiled) {
            throw new IllegalStateException();
        } else {
            details.isCompiled = true;
            details.compileTime = time;
        }
    }

    private ByteCodeDetails obtainDetails(ByteCodeCandidate candidate) {
        int id = candidate.getId();
        ByteCodeDetails details = stats.get(id);
        if (details == null) {
            details = new ByteCodeDetails();
            details.candidate = candidate;
            stats.put(id, details);
        }
        return details;
    }

    /**
     * Record a single iteration over the expression of interest
     *
     * @param candidate the candidate expression
     * @param evalMode  the evaluation mode ("ebv", "eval", "process" or "iterate")
     * @param time      the time in execution for this iteration.
     */

    public synchronized void logExecution(ByteCodeCandidate candidate, String evalMode, long time) {
        ByteCodeDetails details = obtainDetails(candidate);
        // Executions are split by whether compilation has been logged yet. This is not a check on
        // which body actually ran.
        if (details.isCompiled) {
            details.byteCodeExecutions++;
            details.timeInByteCode += time;
        } else {
            details.interpretedExecutions++;
            details.timeInInterpreter += time;
        }
        // Unrecognised mode strings still count toward the totals above, but not toward any
        // per-mode counter.
        if ("ebv".equals(evalMode)) {
            details.ebvCount++;
        } else if ("eval".equals(evalMode)) {
            details.evalCount++;
        } else if ("process".equals(evalMode)) {
            details.processCount++;
        } else if ("iterate".equals(evalMode)) {
            details.iterateCount++;
        }
        
    }

    /**
     * Write the statistics gathered, as XML, to a writer
     *
     * @param w Writer to which statistics should be sent
     */

    public synchronized void report(PrintWriter w) {
        w.println("<stats unit='microseconds'>");
        for (ByteCodeDetails details : stats.valueSet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(" <exp ");
            att(sb, "text", details.candidate.getBaseExpression().toShortString());
            att(sb, "intCount", "" + details.interpretedExecutions);
            // Times are recorded in nanoseconds, and integer division by 1000 gives the
            // microseconds stated in the root element.
            att(sb, "intTime", "" + details.timeInInterpreter / 1000);
            att(sb, "bcCount", "" + details.byteCodeExecutions);
            att(sb, "bcTime", "" + details.timeInByteCode / 1000);
            att(sb, "compileTime", "" + details.compileTime / 1000);
            // The ratio is only written when both kinds of execution occurred, which avoids
            // dividing by zero.
            if (details.byteCodeExecutions > 0 && details.interpretedExecutions > 0) {
                // The long division truncates before the conversion to double. For example, 2500
                // ns over 2 runs gives 1250, and 1001 ns over 2 runs gives 500.
                double avBC = details.timeInByteCode / details.byteCodeExecutions;
                double avInt = details.timeInInterpreter / details.interpretedExecutions;
                double ratio = avBC / avInt;
                att(sb, "ratio", String.format("%.3f", ratio));
            }
            att(sb, "ebv", "" + details.ebvCount);
            att(sb, "eval", "" + details.evalCount);
            att(sb, "iterate", "" + details.iterateCount);
            att(sb, "process", "" + details.processCount);
            att(sb, "module", details.candidate.getLocation().getSystemId());
            att(sb, "line", "" + details.candidate.getLocation().getLineNumber());
            sb.append("/>");
            w.println(sb);
        }
        w.println("</stats>");
    }

    private static void att(StringBuilder sb, String name, String value) {
        sb.append(name);
        sb.append("=\"");
        // Escapes only the characters that would break a double-quoted attribute or start markup.
        // The ampersand is replaced first, so entities made by the later replacements are not
        // escaped again.
        sb.append(value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
        sb.append("\" ");
    }

    private static class ByteCodeDetails {
        ByteCodeCandidate candidate;
        boolean isCompiled;
        long compileTime;
        long interpretedExecutions;
        long timeInInterpreter;
        long byteCodeExecutions;
        long timeInByteCode;
        long ebvCount;
        long evalCount;
        long processCount;
        long iterateCount;
   }


}
