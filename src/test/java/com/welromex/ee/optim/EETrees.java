package com.welromex.ee.optim;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Builds the expression trees of the enterprise tests from the engine's classes, as its compiler would
 * hand them over, and evaluates them.
 */
public abstract class EETrees {

    protected static final String FEATURE = "http://saxon.sf.net/feature/";

    protected final EnterpriseConfiguration config = new EnterpriseConfiguration();
    protected final OptimizerEE opt = new OptimizerEE(config);
    protected final IndependentContext env = new IndependentContext(config);
    protected final ExpressionVisitor visitor = ExpressionVisitor.make(env);
    protected final RetainedStaticContext rsc = env.makeRetainedStaticContext();
    protected final ContextItemStaticInfo cisi = config.getDefaultContextItemStaticInfo();
    protected final XPathContextMajor ctx = new Controller(config).newXPathContext();

    protected static Literal seq(Object... values) {
        List<Item> items = new ArrayList<>();
        for (Object v : values) {
            items.add(v instanceof Item ? (Item) v : v instanceof String ? new StringValue((String) v) : new Int64Value((Integer) v));
        }
        return Literal.makeLiteral(items.size() == 1 ? items.get(0) : SequenceExtent.makeSequenceExtent(items));
    }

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

    protected Expression costly() {
        return or(gc(seq(1, 2, 3), seq(3, 4)), gc(seq(1), seq(2)));
    }

    protected NodeInfo doc(String xml, FilterFactory filter) throws XPathException {
        LinkedTreeBuilder b = new LinkedTreeBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), filter == null ? b : filter.makeFilter(b), null);
        return b.getTreeInfo().getRootNode();
    }

    protected static Expression step(byte axis, String name) {
        return new AxisExpression(axis, new NameTest(axis == AxisInfo.ATTRIBUTE ? Type.ATTRIBUTE : Type.ELEMENT, "", name, null));
    }

    /** The predicate @id eq 'value'. */
    protected ValueComparison idEq(String value) {
        return eq(Atomizer.makeAtomizer(step(AxisInfo.ATTRIBUTE, "id")), seq(value));
    }
}
