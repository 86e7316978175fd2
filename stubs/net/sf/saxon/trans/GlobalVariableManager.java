// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.GlobalVariable;

public interface GlobalVariableManager {

    void addGlobalVariable(GlobalVariable variable) throws XPathException;

    GlobalVariable getEquivalentVariable(Expression select);
}
