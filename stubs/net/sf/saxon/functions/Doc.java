// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;

public class Doc extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(context.getController().makePipelineConfiguration());
        // Each call parses a fresh tree, unlike Saxon, which returns one document per URI.
        DocumentFn.sendDoc(arguments[0].head().getStringValue(), null, context, null, builder, null);
        return builder.getTreeInfo().getRootNode();
    }
}
