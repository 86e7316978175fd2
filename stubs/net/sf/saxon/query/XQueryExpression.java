// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class XQueryExpression implements ExpressionOwner {

    protected Expression expression;
    protected QueryModule mainModule;
    protected Executable executable;
    protected SlotManager stackFrameMap = new SlotManager();

    public XQueryExpression(Expression expression, QueryModule mainModule, boolean streaming) throws XPathException {
        this.expression = expression;
        this.mainModule = mainModule;
        executable = mainModule.getExecutable();
        ExpressionTool.allocateSlots(expression, 0, stackFrameMap);
    }

    public Expression getExpression() {
        return expression;
    }

    public Executable getExecutable() {
        return executable;
    }

    public boolean isUpdateQuery() {
        return false;
    }

    public void setAllowDocumentProjection(boolean allowed) {
        if (allowed) {
            throw new UnsupportedOperationException("Document projection requires the enterprise edition");
        }
    }

    public boolean isDocumentProjectionAllowed() {
        return false;
    }

    public Controller newController(DynamicQueryContext env) throws XPathException {
        Controller controller = new Controller(executable.getConfiguration(), executable);
        env.initializeController(controller);
        return controller;
    }

    protected XPathContextMajor initialContext(DynamicQueryContext dynamicEnv, Controller controller) throws XPathException {
        XPathContextMajor context = controller.newXPathContext();
        if (dynamicEnv.getContextItem() != null) {
            context.setCurrentIterator(new ManualIterator(dynamicEnv.getContextItem(), 1));
        }
        return context;
    }

    protected Properties validateOutputProperties(Controller controller, Properties outputProperties) throws XPathException {
        // The properties come back unchecked here, whereas Saxon's version checks each value and
        // combines them with the serialization defaults declared in the query.
        return outputProperties == null ? new Properties() : outputProperties;
    }

    public Set<MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    public void runStreamed(DynamicQueryContext dynamicEnv, Source source, Result result, Properties outputProperties)
            throws XPathException {
        throw new XPathException("Streamed evaluation of queries requires the enterprise edition");
    }

    public void explainPathMap() {
    }
}
