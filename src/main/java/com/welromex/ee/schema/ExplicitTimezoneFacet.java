/*
 * Checks whether an atomic value's string form ends in a timezone, and accepts or rejects it by
 * the facet value.
 */
package com.welromex.ee.schema;

import net.sf.saxon.value.AtomicValue;

/**
 * The explicitTimezone facet: a timezone is required, prohibited or optional
 */
public class ExplicitTimezoneFacet extends Facet {

    public ExplicitTimezoneFacet(String lexicalValue) {
        super(lexicalValue);
    }

    public String getName() {
        return "explicitTimezone";
    }

    public boolean testAtomicValue(AtomicValue value) {
        // "12:00:00Z" and "12:00:00+05:30" match; "12:00:00" does not.
        boolean hasTimezone = value.getStringValue().matches(".*(Z|[+-]\\d\\d:\\d\\d)");
        // Any facet value other than "required" or "prohibited" accepts every value.
        return lexicalValue.equals("required") ? hasTimezone : !lexicalValue.equals("prohibited") || !hasTimezone;
    }
}
