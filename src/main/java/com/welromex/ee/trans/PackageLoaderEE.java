/*
 * Extends the package loader with readers for extra exported expression elements and with a choice
 * of function class. A static block registers one ExpressionLoader per element name in eMap; each
 * reads attributes, and child expressions by position or by role, and builds the matching
 * expression object. Work that depends on the finished package, such as space stripping,
 * accumulator lookup and streaming preparation, is queued with addCompletionAction instead of
 * being done while the element is read. makeFunction picks a streamable function class from the
 * flags string.
 */
package com.welromex.ee.trans;

import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.trans.PackageLoaderPE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * This class performs the task of reinstating a compiled Stylesheet (a class extending PreparedStylesheet)
 * from an XML representation of its old self.
 */

public class PackageLoaderEE extends PackageLoaderPE {

    static {
        // The op attribute is turned into an operator code, and the comparer named by comp is set
        // on the comparison after it is built rather than passed to the constructor.
        eMap.put("gcEE", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                String opAtt = element.getAttributeValue("", "op");
                int op = getOperator(opAtt);
                Expression lhs = loader.getFirstChildExpression(element);
                Expression rhs = loader.getSecondChildExpression(element);
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                GeneralComparison gc = new GeneralComparisonEE(lhs, op, rhs);
                gc.setAtomicComparer(comp);
                return gc;
            }
        });
        eMap.put("indexedFilter", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                Expression lhs = loader.getFirstChildExpression(element);
                Expression rhs = loader.getSecondChildExpression(element);
                String useAtt = element.getAttributeValue("", "use");
                // The two children are cast to VariableReference and ComparisonExpression, so
                // other expression kinds end in a ClassCastException; the final flag is true only
                // for use="left" and false when the attribute is absent or has any other value.
                return new IndexedFilterExpression(
                        (VariableReference)lhs,
                        (ComparisonExpression)rhs,
                        "left".equals(useAtt));
            }
        });

        // Modified version of indexedFilter
        eMap.put("indexedFilter2", new ExpressionLoader() {
            // Unlike indexedFilter, children are found by role, so their order does not matter,
            // and the comparer and the untyped-conversion flag come from attributes;
            // convertUntyped is true when flags contains u and false when flags is absent.
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                Expression base = loader.getExpressionWithRole(element, "base");
                Expression use = loader.getExpressionWithRole(element, "use");
                Expression search = loader.getExpressionWithRole(element, "search");
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                String flags = element.getAttributeValue("", "flags");
                boolean convertUntyped = flags != null && flags.contains("u");
                return new IndexedFilterExpression(base, use, search, comp, convertUntyped);
            }
        });
        eMap.put("indexedLookup", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                Expression base = loader.getFirstChildExpression(element);
                Expression lookup = loader.getSecondChildExpression(element);
                return new IndexedLookupExpression(
                        (VariableReference)base, lookup, comp);
            }
        });
        eMap.put("stream", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                int valSpecified = loader.getIntegerAttribute(element, "validation");
                // Integer.MIN_VALUE is taken as no validation value, giving Validation.STRIP.
                int validation = valSpecified == Integer.MIN_VALUE ? Validation.STRIP : valSpecified;
                SchemaType schemaType = null;
                StructuredQName typeAtt = loader.getQNameAttribute(element, "schemaType");
                // A schemaType attribute overrides any validation value with Validation.BY_TYPE
                // and fixes the top-level type.
                if (typeAtt != null) {
                    schemaType = loader.getConfiguration().getSchemaType(typeAtt);
                    validation = Validation.BY_TYPE;
                }
                // The stream gets its own ParseOptions built from the configuration's options,
                // which is then changed for validation and type.
                final ParseOptions options = new ParseOptions(loader.getConfiguration().getParseOptions());
                options.setSchemaValidationMode(validation);
                options.setTopLevelType(schemaType);

                String flags = element.getAttributeValue("", "flags");
                // With flag s, the package's space-stripping rule is copied into options by a
                // completion action, so the rule is read when the action runs; options is final so
                // the anonymous class can use it.
                if (flags != null && flags.contains("s")) {
                    loader.addCompletionAction(new Action() {
                        @Override
                        public void perform() throws XPathException {
                            options.setSpaceStrippingRule(loader.getPackage().getSpaceStrippingRule());
                        }
                    });
                }

                Expression body = loader.getExpressionWithRole(element, "body");
                Expression href = loader.getExpressionWithRole(element, "href");
                final StreamInstr inst = new StreamInstr(href, body, options);

                String accumulatorNames = element.getAttributeValue("", "accum");
                if (accumulatorNames != null) {
                    final List<StructuredQName> accNameList = new ArrayList<>();
                    // StringTokenizer splits on whitespace, so accum holds EQNames separated by
                    // spaces; two names give two list entries.
                    StringTokenizer tokenizer = new StringTokenizer(accumulatorNames);
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        StructuredQName name = StructuredQName.fromEQName(token);
                        accNameList.add(name);
                    }
                    loader.addCompletionAction(new Action() {
                        // This field is set when the action object is created, so it keeps the
                        // package on top of the stack at load time, not the one on top when
                        // perform runs.
                        final StylesheetPackage pack = loader.getPackStack().peek();
                        @Override
                        public void perform() throws XPathException {
                            // Each listed name is compared with every accumulator in the registry;
                            // all matches are added, a name with no match adds nothing, and the
                            // set drops repeats. For example, accum listing a and b against three
                            // registered accumulators makes six comparisons.
                            Set<Accumulator> list = new HashSet<>();
                            for (StructuredQName sn : accNameList) {
                                for (Accumulator test : pack.getAccumulatorRegistry().getAllAccumulators()) {
                                    if (test.getAccumulatorName().equals(sn)) {
                                        list.add(test);
                                    }
                                }
                            }
                            inst.setUsedAccumulators(list);
                        }
                    });
                }

                loader.addCompletionAction(new Action() {
                    @Override
                    public void perform() throws XPathException {
                        // Unlike the accumulator action, this one reads the top of the package
                        // stack only when perform runs.
                        inst.prepareForStreaming(loader.getPackStack().peek());
                    }
                });
                return inst;
            }
        });
        eMap.put("switch", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
                info.collation = loader.getConfiguration().getCollation(element.getAttributeValue("", "coll"));
                info.commonlhs = loader.getExpressionWithRole(element, "value");
                info.defaultAction = loader.getExpressionWithRole(element, "default");
                // Each case child in the export namespace supplies a value and an action; the
                // value must be a Literal holding an AtomicValue, or the casts fail.
                AxisIterator cases = element.iterateAxis(AxisInfo.CHILD,
                        new NameTest(Type.ELEMENT, "http://ns.welromex.com/xslt/export", "case", loader.getConfiguration().getNamePool()));
                NodeInfo aCase;
                while ((aCase=cases.next()) != null) {
                    Expression val = loader.getFirstChildExpression(aCase);
                    AtomicValue av = (AtomicValue)((Literal)val).getValue();
                    // values and actions are appended together, so the entry at index i of each
                    // belongs to the same case.
                    info.values.add(av);
                    info.actions.add(loader.getSecondChildExpression(aCase));
                }
                // The index is built once, after all cases are added.
                info.makeIndex();
                return new SwitchExpression(info);
            }
        });
    }


    /**
     * Create a PackageLoader. One PackageLoader can be used for loading multiple packages
     * within the same configuration
     *
     * @param config the Saxon configuration with which these packages are associated
     */

    public PackageLoaderEE(Configuration config) {
        super(config);
    }

    @Override
    protected UserFunction makeFunction(String flags) {
        // The regex matches when flags contains any one of A, I, F, S, D or C anywhere: "xS"
        // yields a StreamableUserFunction, while "x" or an empty string goes to the inherited
        // choice.
        if (flags.matches(".*[AIFSDC].*")) {
            return new StreamableUserFunction();
        } else {
            return super.makeFunction(flags);
        }
    }

}
