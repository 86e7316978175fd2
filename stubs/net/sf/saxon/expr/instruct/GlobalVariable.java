// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class GlobalVariable implements Binding {

    private String systemId;
    private int lineNumber;
    private SequenceType requiredType;
    private Expression select;
    private StructuredQName variableQName;
    private SlotManager stackFrameMap;
    private boolean indexed;
    private final List<GlobalVariableReference> references = new ArrayList<GlobalVariableReference>();

    /**
     * Ignored here, whereas Saxon's variable records its package.
     */
    public void setPackageData(PackageData packageData) {
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setSelectExpression(Expression select) {
        this.select = select;
    }

    public Expression getSelectExpression() {
        return select;
    }

    public void setVariableQName(StructuredQName name) {
        variableQName = name;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public StructuredQName getObjectName() {
        return variableQName;
    }

    public void setOriginalVariable(GlobalVariable original) {
    }

    public void init(Expression select, StructuredQName name) {
        this.select = select;
        variableQName = name;
    }

    public void registerReference(GlobalVariableReference ref) {
        references.add(ref);
    }

    public boolean isUnused() {
        return references.isEmpty();
    }

    public void setContainsLocals(SlotManager map) {
        stackFrameMap = map;
    }

    public void setIndexedVariable() {
        indexed = true;
    }

    public void typeCheck(ExpressionVisitor visitor) throws XPathException {
        select = select.typeCheck(visitor, ContextItemStaticInfo.ABSENT);
    }

    /**
     * This re-evaluates select on every call, with the caller's context item as focus. Saxon
     * evaluates a global variable once per run against the global context item and then reuses
     * that value.
     */
    public Sequence evaluateVariable(XPathContext context) throws XPathException {
        XPathContextMajor c2 = new XPathContextMajor(context.getController());
        c2.setCurrentIterator(new ManualIterator(context.getContextItem(), 1));
        if (stackFrameMap != null) {
            c2.openStackFrame(stackFrameMap);
        }
        SequenceIterator it = select.iterate(c2);
        return indexed ? context.getConfiguration().obtainOptimizer().makeIndexedValue(it) : SequenceExtent.makeSequenceExtent(it);
    }
}
