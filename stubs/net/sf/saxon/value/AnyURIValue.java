// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;

public class AnyURIValue extends StringValue {

    public AnyURIValue(CharSequence value) {
        super(value, (BuiltInAtomicType) BuiltInType.getSchemaType(529));
    }
}
