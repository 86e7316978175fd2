package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.expr.compat.GeneralComparison10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternThatSetsCurrent;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The Saxon-EE optimizer: adds key-based and indexed lookups, switch expressions, function inlining,
 * streamability checks, multithreading and byte code generation to the basic optimizer.
 */
public class OptimizerEE extends Optimizer {

    /**
     * Create an Optimizer
     * @param config global configuration
     */

    public OptimizerEE(Configuration config) {
        super(config);
    }

    /**
     * Optimize a general comparison
     */

    @Override
    public Expression optimizeGeneralComparison(ExpressionVisitor visitor,
            GeneralComparison gc,
            boolean backwardsCompatible,
            ContextItemStaticInfo contextItemType) {

        // An expression that is already the EE form is returned unchanged, so repeated
        // optimization passes never wrap it twice.
        if (gc instanceof GeneralComparisonEE) {
            return gc;
        }
        if (gc.getOperator() == Token.EQUALS) {
            Expression lhs = gc.getLhsExpression();
            Expression rhs = gc.getRhsExpression();
            boolean lhsMany = Cardinality.expectsMany(lhs);
            boolean rhsMany = Cardinality.expectsMany(rhs);
            // This only runs when at least one side may yield several items; singleton comparisons
            // of this operator stay as they are.
            if (lhsMany || rhsMany) {

                // No indexed lookups when targeting JS
                if (!visitor.getStaticContext().getPackageData().getTargetEdition().equals("JS")) {

                    // The left side is tested first. Whichever side is a multi-valued indexed
                    // let-variable becomes the index, and the other side becomes the probe,
                    // compared with the original comparer.
                    if (isIndexedVariable(lhs)) {
                        return makeIndexTest((VariableReference) lhs, rhs, gc.getAtomicComparer());
                    } else if (isIndexedVariable(rhs)) {
                        return makeIndexTest((VariableReference) rhs, lhs, gc.getAtomicComparer());
                    }
                }

                // create a map in memory and test the map
                if (gc.getAtomicComparer().getCollator() == null ||
                        gc.getAtomicComparer().getCollator() == CodepointCollator.getInstance()) {
                    // Only a literal of more than 8 items is turned into a map lookup; with 8 or
                    // fewer the comparison is left as a linear scan. The right-hand literal is
                    // tried first, and if it qualifies but makeMapTest gives null, a long
                    // left-hand literal is not tried.
                    if (rhs instanceof Literal && ((Literal)rhs).getValue().getLength() > 8) {
                        Expression mapTest = makeMapTest(visitor, lhs, (Literal)rhs, contextItemType);
                        if (mapTest != null) {
                            return mapTest;
                        }
                    } else if (lhs instanceof Literal && ((Literal)lhs).getValue().getLength() > 8) {
                        Expression mapTest = makeMapTest(visitor, rhs, (Literal)lhs, contextItemType);
                        if (mapTest != null) {
                            return mapTest;
                        }
                    }
                }

                // The replacement must carry over the static context, comparer, comparison
                // cardinality and runtime-check flag, or it would compare differently from gc.
                GeneralComparisonEE gcee = new GeneralComparisonEE(lhs, gc.getOperator(), rhs);
                gcee.setRetainedStaticContext(gc.getRetainedStaticContext());
                gcee.setAtomicComparer(gc.getAtomicComparer());
                gcee.setComparisonCardinality(gc.getComparisonCardinality());
                gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
                return gcee;
            }
        }



        return gc;
    }

    /**
     * Both conditions are needed: the let binding must be flagged as indexed, and the reference
     * must allow more than one item.
     */
    private static boolean isIndexedVariable(Expression exp) {
        if (exp instanceof VariableReference) {
            Binding binding = ((VariableReference)exp).getBinding();
            if (binding instanceof LetExpression && ((LetExpression)binding).isIndexedVariable()) {
                if (Cardinality.allowsMany(exp.getCardinality())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Expression makeIndexTest(VariableReference indexedVar, Expression other, AtomicComparer comparer) {
        return new IndexedLookupExpression(indexedVar, other, comparer);
    }

    /**
     * This returns null whenever any literal item cannot be held faithfully as a map key, leaving
     * the caller to choose another strategy.
     */
    private Expression makeMapTest(ExpressionVisitor visitor, Expression exp, Literal literal,
                                   ContextItemStaticInfo contextInfo) {
        try {
            HashTrieMap map = new HashTrieMap();
            UnfailingIterator iter = literal.getValue().iterate();
            Item item;
            while ((item = iter.next()) != null) {
                if (!(item instanceof AtomicValue)) {
                    // Not really possible to build a map for a sequence including nodes
                    return null;
                }
                // One timezone-less date or time value in the literal is enough to reject the
                // whole map.
                if (item instanceof CalendarValue && !((CalendarValue)item).hasTimezone()) {
                    // Variable semantics for m1 eq m2 and m1 = m2
                    return null;
                }
                // NaN compares unequal to itself under the comparison, so a key lookup could
                // disagree with it. A single NaN in the literal abandons the whole rewrite.
                if (((AtomicValue)item).isNaN()) {
                    return null;
                }
                if (item instanceof UntypedAtomicValue) {
                    // Untyped atomics are converted to strings for the "=" operator, so they are not
                    // handled by a map lookup
                    return null;
                }
                // Every entry maps to true, so only the presence of a key matters. Duplicate
                // literal values collapse into one entry without changing the result.
                map = map.addEntry((AtomicValue)item, BooleanValue.TRUE);
            }

            TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
            SystemFunction containsFn;
            // The lookup function depends on how the type of exp relates to xs:untypedAtomic. One
            // branch uses plain map:contains; the other uses the vendor function that handles
            // untyped probes.
            if (th.relationship(exp.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) == 4) {
                containsFn = MapFunctionSet.getInstance().makeFunction("contains", 2);
            } else {
                // Untyped values should be converted to string WITHOUT taking any notice of the
                // effective default collation, in line with the defined semantics of the "=" operator
                containsFn = VendorFunctionSetHE.getInstance().makeFunction("map-untyped-contains", 2);
            }

            Expression result;
            // When exp is exactly one item, the map is probed directly with
            // exp. Otherwise exp is filtered by a probe on each item, and exists() makes the
            // result true if at least one item is a key. This keeps the existential rule of the
            // general comparison.
            if (exp.getCardinality() == StaticProperty.EXACTLY_ONE) {
                result = containsFn.makeFunctionCall(Literal.makeLiteral(map), exp);
            } else {
                Expression contains = containsFn.makeFunctionCall(Literal.makeLiteral(map), new ContextItemExpression());
                FilterExpression fe = new FilterExpression(exp, contains);
                result = SystemFunction.makeCall("exists", exp.getRetainedStaticContext(), fe);
            }
            // The new call is given exp's static context before type checking, because it was
            // built outside the parser.
            result.setRetainedStaticContext(exp.getRetainedStaticContext());
            result = result.typeCheck(visitor, contextInfo);
            result = result.optimize(visitor, contextInfo);

            return result;
        } catch (XPathException e) {
            return null;
        }
    }


    /**
     * Optimize a call to function saxon:stream(E) so it streams
     */

    @Override
    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor,
                                                  ContextItemStaticInfo cisi,
                                                  Expression select) throws XPathException {

        // The base optimizer is tried first; the EE rewrite runs only when it returns null.
        Expression e = super.optimizeSaxonStreamFunction(visitor, cisi, select);
        if (e != null) {
            return e;
        }

        // Each refusal issues a warning and returns null, so saxon:stream() is then evaluated
        // without streaming.
        if (!config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            streamingNotPossible("Cannot use saxon:stream(): multithreading is not enabled", select, visitor);
            return null;
        }

        if (!(select instanceof SlashExpression)) {
            // A DocumentSorter means the path was not known to be in document order, which
            // streaming requires.
            if (select instanceof DocumentSorter) {
                streamingNotPossible("Cannot use saxon:stream(): expression is not provably in document order", select, visitor);
            } else {
                streamingNotPossible("Cannot use saxon:stream(): not a path expression", select, visitor);
            }
            return null;
        }

        SlashExpression pexp = (SlashExpression)select;
        Expression start = pexp.getFirstStep();
        // The cast below relies on this check that the first step is a one-argument call on doc or
        // document.
        if ((!start.isCallOn(Doc.class) && !start.isCallOn(DocumentFn.class)) || ((SystemFunctionCall)start).getArity() != 1) {
            streamingNotPossible("Cannot use saxon:stream(): path must start with call on doc#1 or document#1", select, visitor);
            return null;
        }
        SystemFunctionCall documentExp = (SystemFunctionCall)start;
        Expression rest = pexp.getRemainingSteps();

        // The remaining steps are wrapped in snapshot(), so the selected nodes stay usable after
        // the streamed input has moved on.
        Expression snap = SystemFunction.makeCall("snapshot", select.getRetainedStaticContext(), rest);

        // No accumulators are applied to the streamed document. The validation mode and top-level
        // type are overridden on a copy of the configuration's parse options.
        Set<? extends Accumulator> accList = Collections.emptySet();
        ParseOptions options = new ParseOptions(config.getParseOptions());
        options.setSchemaValidationMode(Validation.STRIP);
        options.setTopLevelType(null);
        options.setApplicableAccumulators(accList);
        StreamInstr stream = new StreamInstr(new ContextItemExpression(), snap, options);

        trace("Using streaming for saxon:stream", stream);

        // Each URI from the doc call's argument becomes the context item for one streamed read.
        ForEach each = new ForEach(documentExp.getArg(0), stream);

        return each.optimize(visitor, cisi);
    }

    private void streamingNotPossible(String reason, Expression select, ExpressionVisitor visitor) {
        trace(reason, select);
        visitor.issueWarning(reason, select.getLocation());
    }

    /**
     * Insert explicit copy-of operations where a child expression may deliver existing nodes
     * (for example the context item); the search descends through operands used for transmission.
     *
     * @param parent the expression in which the child is to be replaced, if required
     * @param childOp the child expression, which is updated if a change is required
     * @throws net.sf.saxon.trans.XPathException
     *          if any failure occurs
     */
    @Override
    public void makeCopyOperationsExplicit(Expression parent, Operand childOp) throws XPathException {
        Expression child = childOp.getChildExpression();
        // Atomic values and function items never need copying.
        boolean atomic = child.getItemType() instanceof AtomicType ||
                child.getItemType() instanceof FunctionItemType;
        boolean replace=false;
        // The context item is always copied. Other non-atomic children are copied when this
        // special property is set. OnEmpty/OnNonEmpty wrappers override both rules.
        if (child instanceof ContextItemExpression) {
            replace = true;
        }
        if (!atomic && (child.getSpecialProperties() & 0x100000) != 0) {
            replace = true;
        }
        if (child instanceof OnEmptyExpr || child instanceof OnNonEmptyExpr) {
            replace = false;
        }
        if (replace) {
            CopyOf copy = new CopyOf(child, true, 3, null, false);
            childOp.setChildExpression(copy);
        } else  if (child instanceof SimpleStepExpression) {
            return;
        } else if (child instanceof Fork) {
            return;
        } else {
            // The search descends only through operands whose value is passed on to the result.
            for (Operand action : child.operands()) {
                if (action.getOperandRole().getUsage() == OperandUsage.TRANSMISSION) {
                    makeCopyOperationsExplicit(child, action);
                }
            }
        }

    }

    /**
     * Failure raises XTSE3430 unless streaming fallback is enabled. In that case a warning is
     * issued and the template is compiled as non-streamable.
     */
    @Override
    public void checkStreamability(XSLTemplate sourceTemplate, TemplateRule compiledTemplate) throws XPathException {

        if (compiledTemplate.isDeclaredStreamable()) {
            List<String> reasons = new ArrayList<String>();
            boolean actuallyStreamable;
            int streamabilityRules = getConfiguration().getStreamability();
            // A streamability setting of 0 disables streaming entirely, so any declared-streamable
            // template fails.
            if (streamabilityRules == 0) {
                reasons.add("Streaming is disabled for this Saxon Configuration");
                actuallyStreamable = false;
            } else {
                actuallyStreamable = ((TemplateRuleEE) compiledTemplate).isActuallyStreamable(reasons);
            }
            if (!actuallyStreamable) {
                boolean fallback = getConfiguration().getBooleanProperty("http://saxon.sf.net/feature/streamingFallback");
                String message = "Template rule is declared streamable but it does not satisfy the streamability rules. ";
                for (String reason : reasons) {
                    message += "\n  * " + reason;
                }
                XPathException err = new XPathException(message);
                err.setErrorCode("XTSE3430");
                err.setLocator(sourceTemplate);
                // The error is built either way but thrown only without fallback. With fallback,
                // the warning carries the same reasons plus a fallback note.
                if (!fallback) {
                    throw err;
                } else {
                    message += "\n  * Falling back to non-streaming implementation";
                    sourceTemplate.getStaticContext().issueWarning(message, sourceTemplate);
                    compiledTemplate.setDeclaredStreamable(false);
                }
            }
        }
    }

    /**
     * Optimize a for expression in the case where it's declared to be streamable
     */
    @Override
    public Expression optimizeForExpressionForStreaming(ForExpression expr) throws XPathException {
        Expression e2 = Streamability.rewriteForExpressionAsMappingExpression(expr);
        if (e2 != null) {
            return e2;
        }
        return expr;
    }

    /**
     * Optimize a quantified expression in the case where it's declared to be streamable
     */
    @Override
    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        // Unlike the for-expression case, this returns null rather than the original when no
        // rewrite applies.
        Expression rewrite = Streamability.rewriteQuantifiedExpressionAsFilterExpression(expr);
        if (rewrite != null) {
            return rewrite;
        }
        return null;
    }

    /**
     * Rewrite an expression of the form E1/union(E2, E3,...) as (E1/E2 union E1/E3 union...)
     *
     * @param path a path expression of the form E1/E2
     * @return either the original path expression or the new path
     * expression after expanding the union
     */

    private static Expression promoteUnion(SlashExpression path) {
        // The remaining steps are expanded first, so nested unions deeper in the path are lifted
        // too. For example, a/(b|c|d) becomes a/b | a/c | a/d.
        Expression start = path.getFirstStep();
        Expression rest = path.getRemainingSteps();
        if (rest instanceof SlashExpression) {
            rest = promoteUnion((SlashExpression) rest);
        }
        List<Expression> operands = new ArrayList<Expression>(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            return path;
        }
        Expression p = ExpressionTool.makePathExpression(start, operands.get(0), false);
        for (int i = 1; i < operands.size(); i++) {
            // Every branch after the first gets its own copy of the start expression, so no
            // subtree is shared between branches.
            p = new VennExpression(p, Token.UNION,
                    ExpressionTool.makePathExpression(start.copy(new RebindingMap()), operands.get(i), false));
        }
        return p;
    }

    /**
     * Given an expression that is the right-hand operand of a "|" operator, gather the
     * different operands of the union. Apply this process recursively to "|" expressions.
     *
     * @param exp  the operand expression
     * @param list an accumulator to hold the operands of the union expression
     */

    private static void gatherUnionOperands(Expression exp, List<Expression> list) {
        // Nested unions are flattened in left-to-right order.
        if (exp instanceof VennExpression && ((VennExpression) exp).getOperator() == Token.UNION) {
            VennExpression ve = (VennExpression) exp;
            gatherUnionOperands(ve.getLhsExpression(), list);
            gatherUnionOperands(ve.getRhsExpression(), list);
        } else {
            list.add(exp);
        }
    }

    /**
     * Analyze a node-sequence expression to see whether it is of the form
     * (/)abc/xyz[predicate]/ or a closely similar pattern with multiple steps and predicates; and if so,
     * try to replace it with an equivalent call on a generated key.
     *
     * @param pathExp  the path expression to be analyzed
     * @param visitor  the expression visitor
     * @return the converted expression if conversion is possible, otherwise null
     * @throws net.sf.saxon.trans.XPathException if analysis fails
     */

    @Override
    public Expression convertPathExpressionToKey(SlashExpression pathExp, ExpressionVisitor visitor)
            throws XPathException {

        // This optimization is skipped unless the option bit tested here is set.
        if (!isOptionSet(32)) {
            return null;
        }

        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        // The path is copied before being made absolute, so pathExp is left as it is. A null
        // result means the path cannot be rooted at a document, and no key is possible.
        SlashExpression p = pathExp.copy(new RebindingMap()).tryToMakeAbsolute();
        if (p != null) {

            Expression match = p.getRemainingSteps();
            FilterExpression f = null;
            if (match instanceof FilterExpression) {
                f = (FilterExpression) match;
                if (f.getFilter() instanceof BooleanExpression) {
                    // e.g. $doc/a/b[c and d] => $doc/a/b[c][d], to avoid then manipulating the boolean expression
                    f = expandComplexFilter(f.getSelectExpression(), f.getFilter());
                }
            } else if (match instanceof SlashExpression) {
                f = convertToFilterExpression((SlashExpression) match, th);
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, p.getFirstStep());
            }
        }
        return null;                // can't be done
    }

    /**
     * Replace a filter expression with a call on the key() function, or failing that with an
     * indexed filter expression over a variable.
     *
     * @param f the filter expression
     * @param visitor the expression visitor
     * @param indexFirstOperand true if the first operand of the comparison is the one to be indexed
     * @param contextIsDoc true if the context item is known to be a document node
     * @return the converted expression if conversion was possible, or the original filter otherwise
     */

    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand, boolean contextIsDoc) {

        try {
            // first, see if the base expression can be converted to a key() call
            Expression k = tryToConvertFilterExpressionToKey(f, visitor, contextIsDoc);
            if (k != null) {
                return k;
            }

            // failing that, see if it can be converted to an indexed filter expression

            if (visitor.getStaticContext().getPackageData().getTargetEdition().equals("JS")) {
                // Indexed filter predicates are not used when targeting JS
                return f;
            }

            // Parent pointers are restored before the loop-dependence check below walks the tree.
            f.restoreParentPointers();

            if (!(f.getSelectExpression() instanceof VariableReference)) {
                return f;
            }
            VariableReference varRef = (VariableReference) f.getSelectExpression();
            Binding binding = varRef.getBinding();

            // The binding is flagged as indexed before the indexed filter is built. Global params
            // are excluded, while ordinary global variables are indexed.
            if (binding instanceof LocalBinding && ExpressionTool.isLoopingReference(varRef, binding)) {
                // it's a loop-dependent reference
                ((LocalBinding) binding).setIndexedVariable();
                // This cast assumes the caller only passes filters whose predicate is a
                // comparison.
                Expression ife = new IndexedFilterExpression(varRef, (ComparisonExpression)f.getFilter(), indexFirstOperand);
                trace("Created indexed filter expression: ", ife);
                return ife;
            } else if (binding instanceof GlobalVariable && !(binding instanceof GlobalParam)) {
                ((GlobalVariable) binding).setIndexedVariable();
                return new IndexedFilterExpression((VariableReference) f.getSelectExpression(),
                                                   (ComparisonExpression)f.getFilter(),
                                                   indexFirstOperand);

            } else {
                return f;
            }
        } catch (XPathException e) {
            return f;
        }

    }

    /**
     * Try to convert a filter expression to use a key
     * @param f the filter expression
     * @param visitor the expression visitor
     * @param contextIsDoc true if the context item is known to be a document node
     * @return null, if it cannot be converted, or a new expression,
     * which will typically be of the form E[key = e] where E is a document-node.
     * @throws XPathException if analysis fails
     */

    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, boolean contextIsDoc) throws XPathException {
        // The loop peels off wrappers until it reaches a path expression. Let-variable references
        // are replaced by a copy of their value, document sorters by their base, and a bare axis
        // step is rooted at / only when the context is known to be a document.
        Expression base = f.getSelectExpression();
        while (true) {
            if (base instanceof SlashExpression) {
                // no action
            } else if (base instanceof AxisExpression) {
                if (contextIsDoc) {
                    base = new SlashExpression(new RootExpression(), base);
                    ExpressionTool.copyLocationInfo(f, base);
                } else {
                    return null;
                }
            } else if (base instanceof VariableReference) {
                Binding b = ((VariableReference) base).getBinding();
                if (b instanceof LetExpression) {
                    base = ((LetExpression) b).getSequence().copy(new RebindingMap());
                    continue;   // i.e. try again with the value of the variable as the base expression
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter) base).getBaseExpression();
                continue; // i.e. try again with the contents of the document sorter
            } else if (base instanceof FilterExpression) {
                FilterExpression baseF = (FilterExpression) base;
                // a[x][p] => a[p][x] if x is not positional and not indexable
                if (!baseF.isFilterIsPositional() && isIndexableFilter(baseF.getFilter())==0) {
                    // re-order the filters and try again
                    Expression baseFB = baseF.getSelectExpression();
                    Expression baseFF = baseF.getFilter();
                    RebindingMap rm = new RebindingMap();
                    // Both copies share one rebinding map, so variable references in the moved
                    // predicate stay consistent with the copied base.
                    FilterExpression fe2 = new FilterExpression(baseFB.copy(rm), f.getFilter().copy(rm));
                    FilterExpression fe3 = new FilterExpression(fe2, baseFF);
                    return tryToConvertFilterExpressionToKey(fe3, visitor, contextIsDoc);
                } else {
                    return null;
                }
            } else {
                return null;
            }
            break;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        if (base instanceof SlashExpression) {
            SlashExpression path = (SlashExpression) base;
            SlashExpression p = path.tryToMakeAbsolute();
            if (p == null) {
                return null;
            }
            Expression doc = p.getFirstStep();

            // A key lookup needs a document to search, so the absolute path must start from
            // something statically known to be a document node.
            if (!th.isSubType(doc.getItemType(), NodeKindTest.DOCUMENT)) {
                return null;
            }

            return convertFilterExpressionToKey(f, visitor, doc);
        } else {
            return null;
        }

    }

    /**
     * Try to convert a filter expression to use a key
     *
     * @param f       the filter expression
     * @param visitor the expression visitor
     * @param doc     the expression that determines which document is being searched
     * @return null, if it cannot be converted, or a new expression,
     *         which will typically be of the form E[key = e] where E is a document-node.
     */

    private Expression convertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, Expression doc) {

        if (!isOptionSet(32)) {
            return null;
        }

        if (f.getFilter() instanceof BooleanExpression) {
            // avoid then splitting this compound predicate
            f = expandComplexFilter(f.getSelectExpression(), f.getFilter());
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();

        RetainedStaticContext rsc = f.getRetainedStaticContext();

        // Calculate which is the expression whose value must be indexed: LHS or RHS?
        int indexableFlag = isIndexableFilter(f.getFilter());
        // With no indexable comparison, a non-positional filter may still have an inner predicate
        // that can be keyed. A positional filter is never split, because that would change which
        // positions it selects.
        if (indexableFlag == 0) {
            if (f.isPositional(th)) {
                return null;
            }
            // see if we can create a key inside the filter rather than outside it
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        // A positive flag indexes the left operand and probes with the right; a negative flag does
        // the reverse. For example @code = $x gives +1, because only the left side depends on the
        // focus.
        boolean indexFirstOperand = indexableFlag > 0;

        Expression path = f.getSelectExpression().copy(new RebindingMap());

        // A path with dependencies outside this mask cannot be a key pattern, but an inner
        // predicate might still be keyable.
        if ((path.getDependencies() & ~0x412) != 0) {
            return tryConvertingInnerPredicate(f, visitor, doc);
        }

        // When doc depends on the dynamic context, the pattern is rebuilt from / so the key
        // definition does not capture that dependency. The document is instead supplied as the
        // key() call's top argument.
        if (path instanceof SlashExpression && !(doc instanceof RootExpression) && (doc.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0) {
            path = new SlashExpression(new RootExpression(), ((SlashExpression)path).getRemainingSteps());
        }

        ComparisonExpression fc = (ComparisonExpression)f.getFilter().copy(new RebindingMap());
        Expression use = indexFirstOperand ? fc.getLhsExpression() : fc.getRhsExpression();
        Expression value = indexFirstOperand ? fc.getRhsExpression() : fc.getLhsExpression();
        // The use expression becomes part of a stored key definition, so it may have no
        // dependencies outside this mask. There is no inner-predicate fallback here.
        if ((use.getDependencies() & ~0x402) != 0) {

            return null;
        }

        int props = path.getSpecialProperties();
        // Both special properties must hold for the path to serve as a key's match pattern. An
        // unsorted path is wrapped in a DocumentSorter.
        if ((props & StaticProperty.NON_CREATIVE) == 0 ||
                (props & StaticProperty.SINGLE_DOCUMENT_NODESET) == 0) {
            return null;
        }
        if ((props & StaticProperty.ORDERED_NODESET) == 0) {
            // need to sort it
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }

        NodeSetPattern pathFinder = new NodeSetPattern(path);

        ItemType useType = use.getItemType();
        // Key values must be atomic, so a node-valued use expression is atomized. External object
        // types cannot be indexed, and for them the key is abandoned.
        if (!useType.isPlainType()) {
            // atomize the use-expression
            try {
                use = Atomizer.makeAtomizer(use).simplify();
            } catch (XPathException e) {
                return null;
            }
            ExpressionTool.copyLocationInfo(f, use);
            useType = use.getItemType();
            if (((AtomicType) useType).isExternalType()) {
                return null;
            }

        }

        // When the comparison converts untyped values to the other operand's type, the indexed and
        // probe values must end up in comparable types.
        boolean convertUntypedToOther = fc.convertsUntypedToOther();

        if (convertUntypedToOther) {
            // see if the types can be intercompared without conversion
            ItemType valueType = value.getItemType().getAtomizedItemType();
            if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) && valueType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                // no action;
            } else {
                if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                        !valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !th.isSubType(valueType, BuiltInAtomicType.STRING) &&
                        !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                    AtomicType targetType = (AtomicType)valueType;
                    // Any numeric target is widened to xs:double, so that differently typed
                    // numbers meet as doubles. For example, an untyped "1.0" and the integer 1 are
                    // then compared as the same double value.
                    if (th.isSubType(targetType, NumericType.getInstance())) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    use = new AtomicSequenceConverter(use, targetType);
                    ((AtomicSequenceConverter)use).allocateConverter(config, false);

                } else if ((valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                        !useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !th.isSubType(useType, BuiltInAtomicType.STRING) &&
                        !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                    AtomicType targetType = (AtomicType)valueType;
                    if (th.isSubType(targetType, NumericType.getInstance())) {
                        targetType = BuiltInAtomicType.DOUBLE;
                    }
                    value = new AtomicSequenceConverter(value, targetType);
                    ((AtomicSequenceConverter)value).allocateConverter(config, false);
                }
            }
        }

        StaticContext env = visitor.getStaticContext();
        String defaultCollationName = env.getDefaultCollationName();
        KeyManager keyManager = env.getKeyManager();
        // An existing key with the same pattern, use expression and default collation is reused
        // instead of defining a duplicate.
        KeyDefinitionSet keySet = keyManager.findKeyDefinition(pathFinder, use, defaultCollationName);

        StructuredQName keyName;

        if (keySet == null) {

            // create a new key definition

            Configuration config = getConfiguration();
            SlotManager slotManager = config.makeSlotManager();
            // Slots are numbered across both expressions: the pattern's selection expression takes
            // slots from 0, and the use expression continues from where it ended. They therefore
            // share one stack frame without clashing.
            int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
            ExpressionTool.allocateSlots(use, slots, slotManager);

            StringCollator collator;
            try {
                collator = config.getCollation(defaultCollationName);
            } catch (XPathException e) {
                return null;
            }

            // The generated name is "kk" plus 100 plus the current number of key definitions. With
            // no keys yet defined, the first one is kk100.
            keyName = new StructuredQName("saxon",
                    "http://saxon.sf.net/",
                    "kk" + (100 + env.getKeyManager().getNumberOfKeyDefinitions()));

            SymbolicName symbolicName = new SymbolicName(165, keyName);
            KeyDefinition key =
                    new KeyDefinition(symbolicName, pathFinder, use, defaultCollationName, collator);
            key.setPackageData(f.getPackageData());
            key.setIndexedItemType((BuiltInAtomicType)useType.getPrimitiveItemType());
            key.setConvertUntypedToOther(convertUntypedToOther);
            key.setStackFrameMap(slotManager);
            // A value comparison is strict, so the key records this and compares differently from
            // a general comparison.
            if (f.getFilter() instanceof ValueComparison) {
                key.setStrictComparison(true);
            }
            try {
                env.getKeyManager().addKeyDefinition(keyName, key, true, getConfiguration());
            } catch (XPathException err) {
                // Adding a freshly named key is treated as unable to fail, so any exception here
                // is turned into an AssertionError.
                throw new AssertionError(err);  // can't happen
            }
            keySet = keyManager.getKeyDefinitionSet(keyName);

        } else {
            // a suitable index already exists
            keyName = keySet.getKeyName();
        }

        // Handle the case where the doc expression might return multiple documents

        Expression call;

        // When doc is not exactly one document, a for expression evaluates the key once
        // per document. The documents are sorted into document order first unless they are already
        // known to be in that order.
        if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
            ForExpression forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(), doc.getCardinality()));
            // The generated variable name is built from the for expression's hash code, in the
            // generated-variable namespace.
            forExp.setVariableQName(new StructuredQName("vv", "http://saxon.sf.net/generated-variable", "dd" + forExp.hashCode()));
            Expression docs = doc;
            if ((docs.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);

            LocalVariableReference docVar = new LocalVariableReference(forExp);
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, docVar, rsc);
            forExp.setAction(call);
            call = forExp;
        } else {
            call = KeyFn.internalKeyCall(keyManager, keySet, keyName.getEQName(), value, doc, rsc);
        }
        ExpressionTool.copyLocationInfo(f, call);

        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }

    private Expression tryConvertingInnerPredicate(FilterExpression f, ExpressionVisitor visitor, Expression doc) {
        Expression base = f.getSelectExpression();
        if (base instanceof FilterExpression) {
            // e.g. TREE/ITEM[CODE='b'][something]
            Expression pred = f.getFilter();
            // This handles one level only, for example TREE/ITEM[CODE='b'][something] becoming
            // key(...)[something]. Deeper nesting is reached only through the recursion in
            // convertFilterExpressionToKey.
            Expression k = convertFilterExpressionToKey((FilterExpression) base, visitor, doc);
            if (k != null) {
                FilterExpression kf = new FilterExpression(k, pred);
                ExpressionTool.copyLocationInfo(f, kf);
                return kf;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Analyze a node-sequence expression (for example an XPath path expression) to see whether it is of the form
     * (/)abc/xyz[predicate]; and if so, return an equivalent filter expression.
     *
     * @param pathExp  the path epression to be analyzed
     * @param th       the Type hierarchy cache
     * @return the converted expression if conversion is possible, otherwise null
     */

    @Override
    public FilterExpression convertToFilterExpression(SlashExpression pathExp, TypeHierarchy th) throws XPathException {

        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List<Expression> path = new ArrayList<Expression>(3);
        path.add(head);

        // The leading steps are collected in order. The final non-slash step must be a filter for
        // the predicate to be lifted.
        while (tail instanceof SlashExpression) {
            head = ((SlashExpression) tail).getFirstStep();
            path.add(head);
            tail = ((SlashExpression) tail).getRemainingSteps();
        }

        if (tail instanceof FilterExpression) {
            // avoid doing this conversion if the predicate is positional
            if (((FilterExpression) tail).isPositional(th)) {
                return null;
            }

            Expression predicate = ((FilterExpression) tail).getFilter();
            Expression last = ((FilterExpression) tail).getSelectExpression();
            // recursive case, if the last part of the path expression is itself a filter expression
            boolean repeat = last instanceof FilterExpression;
            // The path is rebuilt right to left around the filter's base, so a/b/c[p] becomes
            // (a/b/c)[p]. This is only valid because the predicate is not positional.
            for (int i=path.size()-1; i>=0; i--) {
                last = ExpressionTool.makePathExpression(path.get(i), last, false);
                ExpressionTool.copyLocationInfo(pathExp, last);
            }
            // If the filter's base was itself a filter, the rebuilt path may have another
            // predicate that can be lifted. A null result from the recursion keeps the path as it
            // is.
            if (last instanceof SlashExpression && repeat) {
                FilterExpression e = convertToFilterExpression((SlashExpression) last, th);
                if (e != null) {
                    last = e;
                }
            }

            if (predicate instanceof BooleanExpression) {
                // this is more efficient if the boolean expression can be split into separate filters
                // that can be individually optimized
                return expandComplexFilter(last, predicate);
            }

            FilterExpression fe = new FilterExpression(last, predicate);
            ExpressionTool.copyLocationInfo(pathExp, fe);
            trace("Moved predicate to outer level of path expression: ", fe);
            return fe;


        }
        return null;
    }

    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
        List<Expression> list = new ArrayList<Expression>(4);
        // Each and-component becomes its own nested filter, keeping left-to-right order; for
        // example [c and d] becomes [c][d]. The final cast relies on at least one component being
        // returned.
        BooleanExpression.listAndComponents(predicate, list);
        for (Expression exp : list) {
            FilterExpression fe = new FilterExpression(base, exp);
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }
    /**
     * Analyze	a filter expression to see whether the filter is indexable
     *
     * @param filter the filter to be analyzed
     * @return positive integer if the filter expression is indexable on the first operand; negative integer
     *         if it is indexable on the second operand; zero if it is not indexable.
     */

    @Override
    public int isIndexableFilter(Expression filter) {
        if (filter instanceof ComparisonExpression &&
                ((ComparisonExpression) filter).getSingletonOperator() == Token.FEQ) {
            return isIndexableComparison((ComparisonExpression) filter);
        }
        return 0;
    }

    private static int isIndexableComparison(ComparisonExpression filter) {
        // Comparisons in backwards-compatible mode are never indexed.
        if (filter instanceof GeneralComparison10) {
            return 0;       // the current analysis doesn't make allowance for multi-valued operands
        }
        Expression lhs = filter.getLhsExpression();
        Expression rhs = filter.getRhsExpression();
        boolean lhsFocus = ExpressionTool.dependsOnFocus(lhs);
        boolean lhsVariable = ((lhs.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0);
        boolean rhsFocus = ExpressionTool.dependsOnFocus(rhs);
        boolean rhsVariable = ((rhs.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0);
        // The side that depends on the focus, and not on local variables, is indexed.
        // The other side must be independent of the focus. If both or neither depend on the focus,
        // the result is 0.
        if (lhsFocus && !rhsFocus && !lhsVariable) {
            return +1;
        } else if (rhsFocus && !lhsFocus && !rhsVariable) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Create an indexed in-memory value holding the items of a sequence
     *
     * @param iter An iterator over the sequence to be held
     * @return a sequence in memory holding the same items
     * @throws net.sf.saxon.trans.XPathException if reading the sequence fails
     */
    @Override
    public Sequence makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

    /**
     * Evaluate an expression for use as an argument to a streaming call. Only grounded expressions
     * are evaluated; for other expressions whose streamability is known, an empty sequence is returned.
     *
     * @param expr    the expression to be evaluated
     * @param context The XPath dynamic evaluation context
     * @return an evaluated sequence
     * @throws net.sf.saxon.trans.XPathException if evaluation fails
     */
    @Override
    public Sequence evaluateStreamingArgument(Expression expr, XPathContext context) throws XPathException {
        PostureAndSweep ps = Streamability.getPostureAndSweepIfKnown(expr);
        if (ps == null) {
            return super.evaluateStreamingArgument(expr, context);
        } else {
            // Grounded arguments are evaluated eagerly. Other arguments with a known streamability
            // yield the empty sequence instead of consuming the stream.
            if (ps.getPosture() == Posture.GROUNDED) {
                return ExpressionTool.eagerEvaluate(expr, context);
            } else {
                return EmptySequence.getInstance();
            }
        }
    }

    /**
     * Conditional document sorting (used for implementing xsl:apply-templates and
     * xsl:for-each-group, where the documents are supplied in a sequence value that is bound
     * to its own local variable, so that it can be referenced more than once: the document can
     * be sorted only if it is a single document, which is determined at run-time.
     *
     * @param sorter the DocumentSorter
     * @param path   an expression of the form A/B
     * @return either the path, or a conditional sorter that sorts A/B conditionally
     */
    @Override
    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, SlashExpression path) throws XPathException {

        Expression head = path.getFirstStep();

        Expression h2 = head;
        // A node-type check on the head is looked through only for the cardinality analysis. The
        // runtime test still uses the head with its check.
        if (head instanceof ItemChecker && ((ItemChecker) head).getRequiredType() instanceof NodeTest) {
            h2 = ((ItemChecker) head).getBaseExpression();
        }
        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();
        // A head that cannot yield more than one item, followed by steps already known to be in
        // order, needs no sorting at all.
        if (!Cardinality.allowsMany(h2.getCardinality()) && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
            return path;
        } else if (h2 instanceof VariableReference && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
            Expression ref = head.copy(new RebindingMap());
            // The tail from position 2 is non-empty only if the variable holds more than one item.
            // The sort is therefore done at run time only when several start items are present; a
            // single document is left unsorted.
            TailExpression tailExp = new TailExpression(ref, 2);
            Expression exists = SystemFunction.makeCall("exists", sorter.getRetainedStaticContext(), tailExp);
            return new ConditionalSorter(exists, sorter);
        } else {
            return sorter;
        }
    }

    /**
     * Try inlining a function call
     *
     * @param functionCall the function call to be inlined
     * @param visitor Expression visitor
     * @param contextItemType static information about the context item
     * @return the optimized expression
     */

    @Override
    public Expression tryInlineFunctionCall(
            final UserFunctionCall functionCall, final ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) {

        if (!isOptionSet(8)) {
            return functionCall;
        }
        // This guard stops a call from being inlined again while its own inlining is in progress.
        if (functionCall.isBeingInlined()) {
            return functionCall;
        }
        final UserFunction function = functionCall.getFunction();
        Boolean declaredInlineable = function.isInlineable();

        boolean isInlineable;

        // Streamable functions are never inlined, so their declared streamability is kept.
        if (function.getDeclaredStreamability() != FunctionStreamability.UNCLASSIFIED) {
            // Streamable functions are never inlined
            isInlineable = false;
        } else if (declaredInlineable == null) {
            if (function.getBody() == null) {
                return functionCall;
            }
            List<UserFunction> calledFunctions = new ArrayList<UserFunction>(10);
            ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
            // Inlineability is computed once and cached on the function. Only small bodies (size
            // up to 15) qualify, and only if they call no functions, do not change the XSLT
            // context, are not memo functions and do not depend on the focus.
            isInlineable =
                    calledFunctions.isEmpty()
                            && !ExpressionTool.changesXsltContext(function.getBody())
                            && ExpressionTool.expressionSize(function.getBody()) <= 15
                            && !function.isMemoFunction()
                            && !ExpressionTool.dependsOnFocus(function.getBody());
            function.setInlineable(isInlineable);
        } else {
            isInlineable = declaredInlineable;
        }
        if (isInlineable) {
            // Create a copy of the body with all references to variables and parameters rebound
            functionCall.setBeingInlined(true);
            Expression newBody = function.getBody().copy(new RebindingMap());
            newBody.setRetainedStaticContext(function.getRetainedStaticContext());
            UserFunctionParameter[] params = function.getParameterDefinitions();
            // Parameters are wrapped from last to first, so the first parameter's let ends up
            // outermost. Each argument is copied so that the call's own tree is left unchanged.
            for (int p=params.length-1; p>=0; p--) {
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArg(p).copy(new RebindingMap()));
                let.setAction(newBody);
                let.setRetainedStaticContext(function.getRetainedStaticContext());
                // References to the parameter in the body are redirected to the new let, so the
                // inlined body no longer refers to the function's parameters.
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }
            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " + (fName == null ? "(anonymous)" : fName.getDisplayName())
                        + " inline: ", newBody);
                newBody = newBody.simplify();
                newBody = newBody.typeCheck(visitor, contextItemType);
                newBody = ExpressionTool.optimizeComponentBody(newBody, null, visitor, contextItemType, true);
                // For any determinism other than PROACTIVE, the inlined body is marked non-creative.
                if (function.getDeterminism() != UserFunction.Determinism.PROACTIVE) {
                    newBody.setStaticProperty(StaticProperty.NON_CREATIVE);
                }
                functionCall.setBeingInlined(false);
                return newBody;

            } catch (XPathException e) {
                // failure (for example, attempting to evaluate an updating expression)
                // leaves the call as it is
                return functionCall;
            }
        } else {
            return functionCall;
        }
    }

    /**
     * Try to convert a choice instruction (if/then/else) to a switch statement
     * @param choose the expression to be converted
     * @return the original expression if no optimization was possible, or the optimized expression otherwise
     */

    @Override
    public Expression trySwitch(Choose choose) {

        if (!isOptionSet(512)) {
            return choose;
        }

        // can only convert if there are at least four choices

        if (choose.getNumberOfConditions() < 4) {
            return choose;
        }

        SwitchExpression.SwitchCaseInfo switchCaseInfo = new SwitchExpression.SwitchCaseInfo();
        switchCaseInfo.commonlhs = null;
        switchCaseInfo.commontype = null;
        switchCaseInfo.index = new HashMap<AtomicMatchKey, Expression>(choose.getNumberOfConditions());

        String defaultCollation = choose.getRetainedStaticContext().getDefaultCollationName();
        try {
            switchCaseInfo.collation = getConfiguration().getCollation(defaultCollation);
        } catch (XPathException e) {
            return choose;
        }
        // When there is no final "otherwise" branch, an unmatched value yields the empty sequence,
        // just as in a Choose with no match.
        switchCaseInfo.defaultAction = Literal.makeEmptySequence();
        int size = choose.getNumberOfConditions();
        for (int c = 0; c < size; c++) {
            Expression condition = choose.getCondition(c);
            // Only the last condition can act as the default, and only if it is statically always
            // true.
            boolean isOtherwise =
                    c == size - 1 && Literal.hasEffectiveBooleanValue(condition, true);

            if (isOtherwise) {
                switchCaseInfo.defaultAction = choose.getAction(c);
            } else {
                // Every condition must share the default collation used for the index. If it does
                // not, the whole switch is abandoned.
                if (!defaultCollation.equals(condition.getRetainedStaticContext().getDefaultCollationName())) {
                    return choose;
                }
                if (!processSwitchCondition(condition, choose.getAction(c), switchCaseInfo)) {
                    return choose;
                }
            }
        }

        // This returns null, not the original Choose, when the index cannot be built.
        if (!switchCaseInfo.makeIndex()) {
            return null;        // switchCase statement not viable at this time
        }
        return new SwitchExpression(switchCaseInfo);
    }


    private boolean processSwitchCondition(Expression condition,
                                           Expression action,
                                           SwitchExpression.SwitchCaseInfo switchCaseInfo) {
        if (condition instanceof OrExpression) {
            boolean leftOk = processSwitchCondition(
                    ((OrExpression) condition).getLhsExpression(), action, switchCaseInfo);
            // The right branch of an or gets its own copy of the action, so each case value owns a
            // separate tree.
            return leftOk && processSwitchCondition(
                    ((OrExpression)condition).getRhsExpression(),
                    action.copy(new RebindingMap()), switchCaseInfo);
        } else if (!(condition instanceof ComparisonExpression)) {
            return false;
        } else if (condition instanceof GeneralComparison) {
            return false;
        } else if (((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
            return false;
        }

        Expression lhs = ((ComparisonExpression) condition).getLhsExpression();
        Expression rhs = ((ComparisonExpression) condition).getRhsExpression();
        if (!Literal.isAtomic(rhs)) {
            return false;
        }
        // The first condition fixes the common left-hand expression and the primitive type. Every
        // later condition must match both exactly.
        if (switchCaseInfo.commonlhs == null) {
            switchCaseInfo.commonlhs = lhs;
            switchCaseInfo.commontype = (BuiltInAtomicType) rhs.getItemType().getPrimitiveItemType();
            if (!switchCaseInfo.commontype.isOrdered(false)) {
                return false;       // the value comparison will be rejected dynamically
            }
        } else {
            if (!switchCaseInfo.commonlhs.equals(lhs)) {
                return false;
            }
            if (!switchCaseInfo.commontype.equals(rhs.getItemType().getPrimitiveItemType())) {
                return false;
            }
        }

        AtomicValue value = (AtomicValue)((Literal) rhs).getValue();
        // Date and time values are rejected, since their equality cannot be reduced to a plain
        // lookup.
        if (value instanceof CalendarValue) {
            return false;   // comparisons of date and dateTime values are done using complex rules
        }

        switchCaseInfo.values.add(value);
        switchCaseInfo.actions.add(action);
        return true;
    }

    /**
     * This flattens an or-tree into two groups. Comparisons using either allowed operator are
     * grouped by their left operand; everything else goes to otherExps. The return value is the
     * count of comparisons that reuse a left operand already seen.
     */
    public int gatherOrExpressions(int commonParts,
                                   ExpressionVisitor visitor,
                                   ContextItemStaticInfo contextItemType,
                                   HashMap<Expression, List<Expression>> map,
                                   List<Expression> otherExps,
                                   Expression expr) throws XPathException {

        if (expr instanceof OrExpression) {
            OrExpression orExpr = (OrExpression) expr;
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExps, orExpr.getLhsExpression());
            commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExps, orExpr.getRhsExpression());
        } else if (expr instanceof ComparisonExpression) {

            ComparisonExpression compExpr = (ComparisonExpression) expr;
            int op;
            if (compExpr instanceof BinaryExpression) {
                op = ((BinaryExpression) expr).getOperator();
            } else if (compExpr instanceof CompareToIntegerConstant) {
                op = ((CompareToIntegerConstant) expr).getSingletonOperator();
            } else {
                otherExps.add(expr);
                return commonParts;
            }
            Expression left = compExpr.getLhsExpression();
            Expression right = compExpr.getRhsExpression();
            // Untyped operands compared with a non-string type are left alone unless the
            // comparison converts untyped values. Otherwise grouping them into one general
            // comparison could change how they are converted.
            if (!compExpr.convertsUntypedToOther() &&
                    ((left.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC) &&
                            !UType.STRING_LIKE.subsumes(right.getItemType().getUType())) ||
                    (right.getItemType().getUType().overlaps(UType.UNTYPED_ATOMIC) &&
                            !UType.STRING_LIKE.subsumes(left.getItemType().getUType())))) {
                otherExps.add(expr);
                return commonParts;
            } else {
                // it's all-or-nothing for now
                if (op != Token.FEQ && op != Token.EQUALS) {
                    otherExps.add(expr);
                    return commonParts;
                } else {
                    TypeHierarchy th = getConfiguration().getTypeHierarchy();
                    commonParts = comparisonExprFixup(commonParts, map, otherExps, th, expr, left, right);
                    return commonParts;
                }
            }
        } else {
            otherExps.add(expr);
            return commonParts;
        }
        return commonParts;
    }

    /**
     * Consider if an or expression is suitable for the use of a
     * general comparison. An or expression can be expressed as
     * a general comparison if the comparisons are the same
     * and they are union comparisons.
     * @param visitor the expression visitor
     * @param contextItemType static information about the context item
     * @param orExpr the or expression
     * @return orExpr - or newly formed general comparison
     * @throws XPathException if type checking or optimization fails
     */

    @Override
    public Expression tryGeneralComparison(ExpressionVisitor visitor,
                                           ContextItemStaticInfo contextItemType, OrExpression orExpr) throws XPathException {
        int commonParts = 0;
        HashMap<Expression, List<Expression>> map = new HashMap<Expression, List<Expression>>();
        List<Expression> otherExp = new ArrayList<Expression>();
        commonParts = gatherOrExpressions(commonParts, visitor, contextItemType, map, otherExp, orExpr);
        // At least two comparisons must share a left operand. For example, $a eq 1 or $a eq 2 or
        // $a eq 3 gives commonParts 2 and becomes $a = (1, 2, 3).
        if (commonParts <= 1) { //We have no more than one common operator
            return orExpr;
        }
        Expression newExpr = null;
        Expression previous = null;
        RetainedStaticContext nsResolver = orExpr.getRetainedStaticContext();
        for (Map.Entry<Expression, List<Expression>> entry : map.entrySet()) {
            // Each group becomes a general comparison of the shared operand against a block of its
            // right-hand operands.
            Expression comparison = new GeneralComparison20(entry.getKey(),
                    Token.EQUALS,
                    Block.makeBlock(entry.getValue()));
            comparison.setRetainedStaticContext(nsResolver);
            Expression e = comparison.typeCheck(visitor, contextItemType);
            if (e!=null) {
                comparison = e;
            }
            if (previous != null) {
                newExpr = new OrExpression(previous,
                        comparison);
                previous = newExpr;
            } else {
                newExpr = previous = comparison;
            }
        }

        previous = newExpr;
        // Ungrouped expressions are or-ed after the rebuilt comparisons.
        for (Expression expri : otherExp) {
            if (previous != null) {
                newExpr = new OrExpression(previous, expri);
                previous = newExpr;
            } else {
                previous = expri;
            }
        }

        if (newExpr != null) {
            newExpr = newExpr.typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            // A single resulting general comparison is passed on, so it can still become an index
            // or map lookup.
            if (newExpr instanceof GeneralComparison) {
                return optimizeGeneralComparison(visitor,
                        (GeneralComparison) newExpr,
                        false, contextItemType);
            } else {
                return newExpr;
            }
        }
        return orExpr;
    }

    private int comparisonExprFixup(int commonParts,
                                    HashMap<Expression, List<Expression>> map,
                                    List<Expression> otherExp,
                                    TypeHierarchy th,
                                    Expression comparison,
                                    Expression left,
                                    Expression right) {
        boolean isValueComparison;

        isValueComparison = comparison instanceof ValueComparison;
        // A value comparison is kept out of the grouping when either of its operands passes these
        // checks. It goes to otherExp unchanged.
        boolean checkOperands =  isValueComparison
                && (left.getSpecialProperties() & 0x2000000) == 0
                && th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4
                && (th.relationship(right.getItemType(), BuiltInAtomicType.STRING) != 4
                || th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4);


        checkOperands = isValueComparison &&
                (checkOperands || (right.getSpecialProperties() & 0x2000000) == 0
                        && th.relationship(right.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4
                        && (th.relationship(left.getItemType(), BuiltInAtomicType.STRING) != 4
                        || th.relationship(left.getItemType(), BuiltInAtomicType.UNTYPED_ATOMIC) != 4));
        if (checkOperands) {
            otherExp.add(comparison);
        } else {
            // Grouping relies on the expressions' own equality and hashing. Each repeat of a left
            // operand adds one to commonParts; for example, three comparisons on $a give a list of
            // 3 and add 2.
            if (!map.containsKey(left)) {
                List<Expression> valueList = new ArrayList<Expression>();

                valueList.add(right);

                map.put(left, valueList);
            } else {
                map.get(left).add(right);
                commonParts++;
            }
        }
        return commonParts;
    }

    /**
     * Promote subexpressions to global variables where possible.
     * @param exp the expression to be analyzed
     * @param globalVariableManager the manager that receives the new global variables
     * @param visitor the expression visitor
     * @return the result of the extraction, or null if this optimization is not enabled
     * @throws net.sf.saxon.trans.XPathException if extraction fails
     */
    @Override
    public Expression promoteExpressionsToGlobal(Expression exp, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor)
            throws XPathException {
        // With the option bit clear this returns null, not exp.
        if (isOptionSet(2)) {
            GlobalExtractor extractor = new GlobalExtractor(exp, globalVariableManager, visitor);
            return extractor.extractGlobals();
        } else {
            return null;
        }
    }

    /**
     * Try to eliminate common subexpressions
     *
     * @param exp the expression to be analyzed
     * @return the expression after promoting common subexpressions
     */
    @Override
    public Expression eliminateCommonSubexpressions(Expression exp) {
        // Common subexpressions are promoted only when this option bit is set; otherwise exp is
        // returned unchanged.
        if (isOptionSet(128)) {
            CommonSubexpressionPromoter cses = new CommonSubexpressionPromoter(this);
            return cses.promoteCommonSubexpressions(exp);
        }
        return exp;

    }

    /**
     * Generate multithreaded code if appropriate
     * @param instruction the instruction to be considered
     * @return a multithreaded xsl:for-each if the instruction is an xsl:for-each and multithreading
     * is allowed, otherwise the original instruction
     */
    @Override
    public Expression generateMultithreadedInstruction(Expression instruction) {
        // Only xsl:for-each is made multithreaded, and only when multithreading is enabled. The
        // new instruction keeps the original's instruction flag.
        if ( instruction instanceof ForEach &&
                config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            ForEach base = (ForEach)instruction;
            MultithreadedForEach result =
                    new MultithreadedForEach(base.getSelectExpression(),
                            base.getActionExpression(),
                            false,
                            base.getNumberOfThreadsExpression());
            result.setInstruction(base.isInstruction());
            return result;
        }
        return instruction;
    }

    /**
     * Compile an expression to byte code if it's suitable.
     * @param compilerService  the compiler service to use
     * @param exp the expression to be optimized
     * @return an expression which computes the same result, but compiled to byte code if appropriate
     */
    @Override
    public Expression compileToByteCode(ICompilerService compilerService, Expression exp, String objectName, int evaluationMethods)  {
        // Already-compiled expressions, literals and variable references gain nothing from
        // compilation and are returned as they are.
        if (exp instanceof CompiledExpression  || exp instanceof Literal || exp instanceof VariableReference) {
            return exp;
        } else {
            try {
                // This cast assumes the service passed in is the EE compiler service. A
                // CannotCompileException leaves the expression interpreted.
                return ((CompilerService)(compilerService)).compileToByteCode(exp, objectName, evaluationMethods);
            } catch (CannotCompileException e) {
                // ignore failure, leaving expression uncompiled
                return exp;
            }
        }
    }

    /**
     * Insert a byte code compilation candidate into an expression tree
     * @param exp an expression that would be a suitable candidate for byte code compilation.
     * Note that typically this expression will not itself be compilable, but some subexpression
     * will be.
     * @return an injected expression containing a ByteCodeCandidate, or the original expression
     * if the configuration state does not allow an injection to be made.
     */
    @Override
    public Expression makeByteCodeCandidate(ExpressionOwner owner, Expression exp, String objectName) {
        if (isOptionSet(64) &&
                config.getBooleanProperty("http://saxon.sf.net/feature/generateByteCode")) {
            // Templates declared streamable are never given byte code candidates.
            if (owner instanceof TemplateRule && ((TemplateRule) owner).isDeclaredStreamable()) {
                // don't compile streamed templates
                return exp;
            }
            if (exp instanceof CompiledExpression || exp instanceof Literal ||
                    exp instanceof VariableReference || exp instanceof ByteCodeCandidate) {
                return exp;
            } else {
                ByteCodeCandidate candidate = new ByteCodeCandidate(owner, exp, objectName);
                // The candidate is compiled only after the configured countdown of evaluations.
                candidate.setCountDown(config.getCountDown());
                if (config.getBooleanProperty("http://saxon.sf.net/feature/monitorHotSpotByteCode")) {
                    candidate.setByteCodeMonitor(((EnterpriseConfiguration) config).obtainByteCodeMonitor());
                }
                return candidate;
            }
        } else {
            return exp;
        }
    }

    /**
     * Inject byte code compilation candidates into an expression and all its subexpressions
     * @param exp an expression
     * @throws net.sf.saxon.trans.XPathException if injection fails
     */
    @Override
    public void injectByteCodeCandidates(Expression exp) throws XPathException {

        // Only the predicate of a filter, the return clause of a for, and the try part of a
        // try/catch are wrapped. The recursion below then visits all operands.
        if (exp instanceof FilterExpression) {
            BinaryExpression owner = (BinaryExpression)exp;
            Operand actionOp = owner.getRhs();
            Expression action = actionOp.getChildExpression();
            owner.setRhsExpression(makeByteCodeCandidate(actionOp, action, exp.getExpressionName()));

        } else if (exp instanceof ForExpression) {
            // Special case, because we compile the "return" expression of the for only
            ForExpression owner = (ForExpression)exp;
            Operand actionOp = owner.getActionOp();
            Expression action = actionOp.getChildExpression();
            owner.setAction(makeByteCodeCandidate(actionOp, action, exp.getExpressionName()));

        } else if (exp instanceof TryCatch) {
            // Special case, because only the "try" part is compiled
            TryCatch owner = (TryCatch)exp;
            Operand actionOp = owner.getTryOperand();
            Expression action = actionOp.getChildExpression();
            actionOp.setChildExpression(makeByteCodeCandidate(actionOp, action, exp.getExpressionName()));
        } else if (exp instanceof StreamInstr) {
            // Special case: nothing in the body of a saxon:stream() call is bytecode-compiled
            return;
        }

        for (Operand o : exp.operands()) {
            injectByteCodeCandidates(o.getChildExpression());
        }
    }

    /**
     * Try to rewrite an xsl:number instruction as an accumulator function
     * @param ni the xsl:number instruction to be rewritten
     * @return the optimized expression
     */

    @Override
    public Expression optimizeNumberInstruction(NumberInstruction ni, ContextItemStaticInfo contextInfo) {
        // Only level-2 numbering of the context item is rewritten; anything else returns null.
        if (ni.getLevel() == 2 && ni.getSelect() instanceof ContextItemExpression) {
            Pattern count = ni.getCount();
            if (count == null) {
                ItemType contextItemType = contextInfo.getItemType();
                // Without a count pattern, the default is the context item's name test. Any other
                // context type returns null.
                if (contextItemType instanceof NameTest) {
                    count = new NodeTestPattern((NameTest) contextItemType);
                } else {
                    return null;
                }
            }
            Pattern from = ni.getFrom();

            // Accumulator rules cannot refer to variables or set current(), so such patterns
            // prevent the rewrite.
            if (Pattern.patternContainsVariable(count) || Pattern.patternContainsVariable(from)) {
                return null;
            }

            if (count instanceof PatternThatSetsCurrent || from instanceof PatternThatSetsCurrent) {
                return null;
            }

            TypeHierarchy th = getConfiguration().getTypeHierarchy();
            // The rewrite proceeds only when the context item type relates to both the attribute
            // and namespace node tests by this value.
            if (th.relationship(contextInfo.getItemType(), NodeKindTest.ATTRIBUTE) != 4) {
                return null;
            }
            if (th.relationship(contextInfo.getItemType(), NodeKindTest.NAMESPACE) != 4) {
                return null;
            }

            // we can rewrite as an accumulator
            SlotManager slots = new SlotManager();
            StructuredQName valueName = new StructuredQName("", "", "value");
            // $value takes slot 0, which the parameter reference reads. The increment's own slots
            // start from 1.
            slots.allocateSlotNumber(valueName);

            // the expression ($value + 1)

            SuppliedParameterReference ref = new SuppliedParameterReference(0);

            ArithmeticExpression increment = new ArithmeticExpression(ref, Token.PLUS, Literal.makeLiteral(Int64Value.PLUS_ONE));
            increment.setCalculator(Calculator.INTEGER_INTEGER[0]);
            increment.setRetainedStaticContext(ni.getRetainedStaticContext());
            ExpressionTool.allocateSlots(increment, 1, slots);

            // A rule that when matched, increments $value by 1

            AccumulatorRule ruleTarget = new AccumulatorRule(increment, slots);
            // The count rule adds 1 to $value. The from rule (rank 1) resets to 0, and the
            // intersect rule (rank 2) sets 1. So a node matching both patterns starts the count at
            // 1, and each later count match adds 1.
            Rule rule = new Rule(count, ruleTarget, 0, 0, 0.0, 0);
            StructuredQName genName = new StructuredQName("anon", "http://ns.welromex.com/anonymous-type", "n" + ni.hashCode());
            SimpleMode rules = new SimpleMode(genName);

            rules.addRule(count, rule);

            if (from != null) {
                // A rule that when the "from" pattern matches, assigns the value 0

                ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.ZERO), slots);
                rule = new Rule(from, ruleTarget, 1, 0, 1.0, 0);
                rules.addRule(from, rule);

                // A rule that when both the "from" and count pattern match, assigns the value 1

                if (th.relationship(count.getItemType(), from.getItemType()) != 4) {
                    Pattern both = new IntersectPattern(from, count);
                    ruleTarget = new AccumulatorRule(Literal.makeLiteral(Int64Value.PLUS_ONE), slots);
                    rule = new Rule(both, ruleTarget, 2, 0, 2.0, 0);
                    rules.addRule(both, rule);
                }
            }

            // Get the patterns registered and ranked

            rules.allocateAllPatternSlots();
            try {
                // A failure while ranking the rules abandons the rewrite rather than reporting an
                // error.
                rules.computeRankings(1);
            } catch (XPathException e) {
                return null;
            }

            Accumulator acc = new Accumulator();
            acc.setType(SequenceType.SINGLE_INTEGER);
            acc.setPreDescentRules(rules);
            acc.setAccumulatorName(genName);
            acc.setInitialValueExpression(Literal.makeLiteral(Int64Value.ZERO));
            acc.setSlotManagerForInitialValueExpression(new SlotManager());
            // The accumulator is universally applicable, so its value is available on every node
            // without a use-accumulators declaration.
            acc.setUniversallyApplicable(true);

            StylesheetPackage pack = (StylesheetPackage)ni.getPackageData();
            AccumulatorRegistry registry = pack.getAccumulatorRegistry();
            registry.addAccumulator(acc);

            Component co = Component.makeComponent(acc, Visibility.PRIVATE, pack, pack);
            acc.setDeclaringComponent(co);

            try {
                SystemFunction fn = XSLT30FunctionSet.getInstance().makeFunction("accumulator-before", 1);
                fn.setRetainedStaticContext(ni.getRetainedStaticContext());
                Expression call = fn.makeFunctionCall(new StringLiteral(genName.getEQName()));
                // accumulator-before gives the running count. The value is kept only when it
                // is not 0; otherwise the result is empty.
                Expression nonZero = new CompareToIntegerConstant(new ContextItemExpression(), Token.FNE, 0L);
                Expression result = new FilterExpression(call, nonZero);

                if (!(ni.getSelect() instanceof ContextItemExpression)) {
                    result = new SlashExpression(ni.getSelect(), result);
                }
                ExpressionTool.copyLocationInfo(ni, result);
                result.setRetainedStaticContext(ni.getRetainedStaticContext());
                trace("Replaced xsl:number instruction by accumulator", result);
                return result;
            } catch (XPathException e) {
                // Building accumulator-before with arity 1 is treated as unable to fail.
                throw new AssertionError(e);  // can't happen!
            }
        }
        return null;
    }


    /**
     * Do streamability analysis on a function
     * @param sourceFunction the function as written
     * @param compiledFunction the compiled function
     * @throws net.sf.saxon.trans.XPathException if the function does not meet its declared streamability
     */

    @Override
    public void assessFunctionStreamability(
            XSLFunction sourceFunction, UserFunction compiledFunction) throws XPathException {
        FunctionStreamability ability = compiledFunction.getDeclaredStreamability();
        if (ability == FunctionStreamability.UNCLASSIFIED) {
            return;
        }

        List<String> reasons = new ArrayList<String>();
        PostureAndSweep ps =
                Streamability.getStreamability(compiledFunction.getBody(), ContextItemStaticInfo.ABSENT, reasons);
        switch (ability) {
            case ASCENT:
                // Every category except absorbing requires the first argument to accept at most
                // one item.
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    sourceFunction.compileError(
                        "The first argument of a function with streamability=ascent " +
                                "must not accept a sequence of more than one item", "XTSE3430");
                } else if (ps.getPosture() != Posture.GROUNDED &&
                        ps.getPosture() != Posture.CLIMBING) {
                    sourceFunction.compileError(
                        "A function with streamability=ascent must return either grounded items or nodes reachable " +
                                "via the ancestor-or-self axis", "XTSE3430");
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    sourceFunction.compileError(
                        "A function with streamability=ascent must not consume the input stream", "XTSE3430");
                }
                break;
            case SHALLOW_DESCENT:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    sourceFunction.compileError(
                        "The first argument of a function with streamability=shallow-descent " +
                                "must not accept a sequence of more than one item", "XTSE3430");
                } else if (ps.getPosture() != Posture.STRIDING) {
                    sourceFunction.compileError(
                        "A function with streamability=shallow-descent must be striding (that is, must return nodes reachable" +
                                " via the child or attribute axis)", "XTSE3430");
                } else if (ps.getSweep() == Sweep.FREE_RANGING) {
                    sourceFunction.compileError("The function body is free-ranging", "XTSE3430");
                }
                break;
            case FILTER:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    sourceFunction.compileError(
                        "The first argument of a function with streamability=filter " +
                                "must not accept a sequence of more than one item", "XTSE3430");
                } else if (ps.getPosture() != Posture.STRIDING) {
                    sourceFunction.compileError(
                        "A function with streamability=filter must return striding nodes", "XTSE3430");
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    sourceFunction.compileError(
                        "A function with streamability=filter must not consume the input stream", "XTSE3430");
                }
                break;
            case ABSORBING:
                // For absorbing, a roaming or free-ranging body is reported with all gathered
                // reasons. A non-grounded result is thrown directly instead of being reported
                // through compileError.
                if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                    String message = "Function " + compiledFunction.getFunctionName().getDisplayName() + " is not streamable";
                    for (String reason : reasons) {
                        message += ". " + reason;
                    }
                    sourceFunction.compileError(message, "XTSE3430");
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    throw new XPathException("A function with streamability=absorbing must return grounded items",
                    "XTSE3430", compiledFunction.getLocation());
                }
                break;
            case INSPECTION:
                if (Cardinality.allowsMany(compiledFunction.getArgumentType(0).getCardinality())) {
                    sourceFunction.compileError(
                        "The first argument of a function with streamability=inspection " +
                                "must not accept a sequence of more than one item", "XTSE3430");
                } else if (ps.getPosture() != Posture.GROUNDED) {
                    sourceFunction.compileError(
                        "A function with streamability=inspection must not return streamed nodes", "XTSE3430");
                } else if (ps.getSweep() != Sweep.MOTIONLESS) {
                    sourceFunction.compileError(
                        "A function with streamability=inspection must not consume the input stream", "XTSE3430");
                }
                break;
        }
    }

}
