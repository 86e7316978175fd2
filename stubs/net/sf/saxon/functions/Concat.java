// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class Concat extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (Sequence arg : arguments) {
            Item item = arg.head();
            if (item != null) {
                sb.append(item.getStringValueCS());
            }
        }
        return StringValue.makeStringValue(sb);
    }
}
