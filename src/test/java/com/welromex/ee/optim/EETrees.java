/*
 * Base for the optimizer tests: it builds expression trees directly from the engine's node classes
 * and evaluates them. Its fields give each test instance its own configuration, an enterprise
 * optimizer built directly, a static context with its visitor and retained context, and a dynamic
 * context. Trees are built with seq, gc, eq, let, or, step and idEq, and read back as
 * space-separated strings by eval.
 */
package com.welromex.ee.optim;


import java.io.*;
import java.util.*;

import javax.xml.transform.stream.*;

import com.welromex.config.*;

import net.sf.saxon.*;
import net.sf.saxon.event.*;
import net.sf.saxon.expr.*;
import net.sf.saxon.expr.parser.*;
import net.sf.saxon.expr.sort.*;
import net.sf.saxon.om.*;
import net.sf.saxon.pattern.*;
import net.sf.saxon.sxpath.*;
import net.sf.saxon.trans.*;
import net.sf.saxon.tree.linked.*;
import net.sf.saxon.type.*;
import net.sf.saxon.value.*;

/**
 * Builds the expression trees of the enterprise tests from the engine's classes, as its compiler would
 * hand them over, and evaluates them.
 */
public abstract class EETrees {

    protected static final String FEATURE = "http://saxon.sf.net/feature/";

    protected final EnterpriseConfiguration config = new EnterpriseConfiguration();
    /**
     * Built directly rather than obtained from the configuration.
     */
    protected final OptimizerEE opt = new OptimizerEE(config);
    protected final IndependentContext env = new IndependentContext(config);
    protected final ExpressionVisitor visitor = ExpressionVisitor.make(env);
    protected final RetainedStaticContext rsc = env.makeRetainedStaticContext();
    protected final ContextItemStaticInfo cisi = config.getDefaultContextItemStaticInfo();
    protected final XPathContextMajor ctx = new Controller(config).newXPathContext();

    /**
     * A single value gives a one-item literal, not a one-item sequence; Strings become strings,
     * Integers become integers, and any other non-item fails the Integer cast.
     */
    protected static Literal seq(Object... values) {
        List<Item> items = new ArrayList<>();
        for (Object v : values) {
            items.add(v instanceof Item ? (Item) v : v instanceof String ? new StringValue((String) v) : new Int64Value((Integer) v));
        }
        return Literal.makeLiteral(items.size() == 1 ? items.get(0) : SequenceExtent.makeSequenceExtent(items));
    }

    /**
     * General comparison a = b using codepoint collation.
     */
    protected GeneralComparison gc(Expression a, Expression b) {
        GeneralComparison gc = new GeneralComparison(a, Token.EQUALS, b);
        gc.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), null));
        gc.setRetainedStaticContext(rsc);
        return gc;
    }

    protected ValueComparison eq(Expression a, Expression b) {
        ValueComparison vc = new ValueComparison(a, Token.FEQ, b);
        vc.setAtomicComparer(new GenericAtomicComparer(CodepointCollator.getInstance(), null));
        vc.setRetainedStaticContext(rsc);
        return vc;
    }

    /**
     * Slots are allocated first so that variables bound in the tree have frame slots before
     * evaluation. Items are joined by single spaces, and an empty result gives "".
     */
    protected String eval(Expression e) throws XPathException {
        ExpressionTool.allocateSlots(e, 0, null);
        StringBuilder sb = new StringBuilder();
        SequenceIterator it = e.iterate(ctx);
        for (Item i = it.next(); i != null; i = it.next()) {
            sb.append(i.getStringValue()).append(' ');
        }
        return sb.toString().trim();
    }

    protected static LetExpression let(Expression value, SequenceType type) {
        LetExpression let = new LetExpression();
        let.setSequence(value);
        let.setRequiredType(type);
        return let;
    }

    protected OrExpression or(Expression a, Expression b) {
        OrExpression or = new OrExpression(a, b);
        or.setRetainedStaticContext(rsc);
        return or;
    }

    /**
     * (1, 2, 3) = (3, 4) or 1 = 2, which is true through the shared 3.
     */
    protected Expression costly() {
        return or(gc(seq(1, 2, 3), seq(3, 4)), gc(seq(1), seq(2)));
    }

    protected NodeInfo doc(String xml, FilterFactory filter) throws XPathException {
        LinkedTreeBuilder b = new LinkedTreeBuilder(config.makePipelineConfiguration());
        // A null filter parses straight into the tree; otherwise the filter sits between the
        // parser and the builder. The document node is returned.
        Sender.send(new StreamSource(new StringReader(xml)), filter == null ? b : filter.makeFilter(b), null);
        return b.getTreeInfo().getRootNode();
    }

    protected static Expression step(byte axis, String name) {
        // An attribute step tests attribute nodes; any other axis tests elements, both in no
        // namespace.
        return new AxisExpression(axis, new NameTest(axis == AxisInfo.ATTRIBUTE ? Type.ATTRIBUTE : Type.ELEMENT, "", name, null));
    }

    /** The predicate @id eq 'value'. */
    protected ValueComparison idEq(String value) {
        return eq(Atomizer.makeAtomizer(step(AxisInfo.ATTRIBUTE, "id")), seq(value));
    }
}
