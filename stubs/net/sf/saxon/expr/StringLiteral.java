// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

public class StringLiteral extends Literal {

    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public String getStringValue() {
        return getValue().head().getStringValue();
    }
}
