// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;

public class KeyFn extends SystemFunction {

    private KeyDefinitionSet keySet;

    public static Expression internalKeyCall(KeyManager keyManager, KeyDefinitionSet keySet, String name,
                                             Expression value, Expression doc, RetainedStaticContext rsc) {
        KeyFn fn = new KeyFn();
        fn.keySet = keySet;
        fn.setRetainedStaticContext(rsc);
        return fn.makeFunctionCall(new StringLiteral(name), value, doc);
    }

    /**
     * Evaluating key() always throws in this stub, unlike Saxon, which returns the nodes indexed
     * under that key.
     */
    public Sequence call(XPathContext context, Sequence[] arguments) {
        throw new UnsupportedOperationException("key() over " + keySet.getKeyName().getDisplayName());
    }
}
