package com.welromex.ee.schema;

import java.util.Base64;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.value.AtomicValue;

/**
 * Common base of the length, minLength and maxLength facets: the length is counted in characters,
 * in octets for binary types, and in items for list types. It is not tested on QName and NOTATION.
 */
public abstract class LengthRangeFacet extends Facet {

    private final long length;

    protected LengthRangeFacet(String lexicalValue) {
        super(lexicalValue);
        // Surrounding whitespace is trimmed. A non-numeric value throws NumberFormatException at
        // construction.
        length = Long.parseLong(lexicalValue.trim());
    }

    /**
     * Get the length required by the facet
     */
    public long toLong() {
        return length;
    }

    /**
     * Test whether an actual length satisfies the facet
     */
    protected abstract boolean accept(long actual);

    public boolean testAtomicValue(AtomicValue value) {
        int p = value.getItemType().getPrimitiveType();
        String s = value.getStringValue();
        // Namespace-sensitive values always pass. For primitive type 527 the length is half the
        // string length, so 6 characters count as 3. For 528 it is the number of bytes after MIME
        // Base64 decoding. Otherwise code points are counted, so a supplementary character counts
        // once.
        return value.getItemType().isNamespaceSensitive() || accept(p == 527 ? s.length() / 2 : p == 528
                ? Base64.getMimeDecoder().decode(s).length : s.codePointCount(0, s.length()));
    }

    public boolean testValue(AtomicSequence value, CharSequence lexical, boolean isList, ConversionRules rules) {
        // A list value is measured by its item count, not by its characters.
        return isList ? accept(value.getLength()) : testAtomicValue(value.head());
    }
}
