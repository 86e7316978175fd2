// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;

public interface AtomicType extends SimpleType, PlainType {

    AtomicType getPrimitiveItemType();

    int getPrimitiveType();

    boolean isPrimitiveType();

    boolean isOrdered(boolean optimistic);

    StringConverter getStringConverter(ConversionRules rules);

    ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules);

    default boolean isExternalType() {
        return false;
    }
}
