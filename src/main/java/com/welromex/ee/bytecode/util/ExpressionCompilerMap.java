package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.ExpressionCompiler;

import java.util.HashMap;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/**
 * Maps each kind of expression to the compiler that generates its bytecode. Calls on the standard
 * functions go to the compiler for that function; literals and variable references rest on the
 * general route of ExpressionCompiler; any other kind is refused.
 */
public class ExpressionCompilerMap {

    private static final HashMap<String, String> FUNCTIONS = new HashMap<String, String>();
    /**
     * One shared instance with no overrides, so it uses ExpressionCompiler's own code. It is
     * returned for every literal.
     */
    private static final ExpressionCompiler GENERAL = new ExpressionCompiler() {};

    static {
        // Tokens alternate between a function's local name and a compiler stem, so the count must
        // be even or the loop below fails during class initialization. Several functions share one
        // compiler: round, round-half-to-even, floor and ceiling all use Rounding.
        String[] pairs = ("exists Exists empty Empty string-join StringJoin round Rounding round-half-to-even Rounding " +
                "floor Rounding ceiling Rounding string StringFn concat Concat position Position last Last " +
                "starts-with StartsWith name Name local-name LocalName contains Contains upper-case ForceCase " +
                "lower-case ForceCase substring Substring string-length StringLength count Count boolean BooleanFn " +
                "number NumberFn normalize-space NormalizeSpace namespace-uri NamespaceUriFn " +
                "substring-before SubstringBefore substring-after SubstringAfter not NotFn translate Translate " +
                "min Minimax max Minimax generate-id GenerateId node-name NodeNameFn root RootFunction " +
                "matches Matches sum Sum base-uri BaseURI dateTime DateTimeConstructor QName QNameFn").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            // For example "count" maps to "CountCompiler". A repeated function name would keep its
            // last compiler.
            FUNCTIONS.put(pairs[i], pairs[i + 1] + "Compiler");
        }
    }

    /**
     * Get the compiler for an expression
     * @param exp the expression (for a ByteCodeCandidate, the compiler of the expression it wraps)
     * @param compiler the compiler service, which creates and caches the compilers
     * @return the expression compiler
     * @throws CannotCompileException if no compiler handles this kind of expression
     */
    public static ExpressionCompiler getExpressionCompiler(Expression exp, CompilerService compiler) throws CannotCompileException {
        // Wrappers are unwrapped recursively, so the wrapped expression alone chooses the
        // compiler.
        if (exp instanceof ByteCodeCandidate) {
            return getExpressionCompiler(((ByteCodeCandidate) exp).getBaseExpression(), compiler);
        }
        String name = null;
        if (exp instanceof SystemFunctionCall) {
            StructuredQName fn = ((SystemFunctionCall) exp).getFunctionName();
            // A call with a null name or a name outside the fn namespace keeps a null name and is
            // refused below.
            if (fn != null && fn.hasURI(NamespaceConstant.FN)) {
                // Any local name containing "-from-" goes to the accessor compiler before the
                // table is consulted. A name missing from the table yields null.
                name = fn.getLocalPart().contains("-from-") ? "AccessorFnCompiler" : FUNCTIONS.get(fn.getLocalPart());
            }
        } else if (exp instanceof AtomicSequenceConverter) {
            name = "AtomicSequenceConverterCompiler";
        } else if (exp instanceof BreakInstr) {
            name = "BreakInstrCompiler";
        } else if (exp instanceof VariableReference) {
            name = "VariableReferenceCompiler";
        } else if (exp instanceof Literal) {
            // Literals skip the compiler service.
            return GENERAL;
        }
        if (name == null) {
            throw new CannotCompileException("No bytecode compiler for " + exp.getExpressionName(), true);
        }
        return compiler.getNamedExpressionCompiler(name);
    }
}
