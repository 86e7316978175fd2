// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public interface Binding {

    SequenceType getRequiredType();

    StructuredQName getVariableQName();

    Sequence evaluateVariable(XPathContext context) throws XPathException;
}
