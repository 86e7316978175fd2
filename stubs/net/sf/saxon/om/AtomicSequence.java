// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue {

    AtomicValue head();

    int getLength();

    String getStringValue();

    CharSequence getStringValueCS();

    CharSequence getCanonicalLexicalRepresentation();
}
