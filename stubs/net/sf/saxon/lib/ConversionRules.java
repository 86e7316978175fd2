// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;

public class ConversionRules {

    public Converter getConverter(AtomicType source, AtomicType target) {
        int s = source.getPrimitiveType();
        if (s == 513 && target instanceof BuiltInAtomicType && target.getPrimitiveType() == 513 && !target.isPrimitiveType()) {
            return target.getStringConverter(this);
        }
        // The stub covers only these few type pairs.
        if (s == target.getPrimitiveType() || s == 533 && target.getPrimitiveType() == 515) {
            return new Converter.DownCastingConverter(target, this);
        }
        if (s == 513 || s == 631) {
            return target.getStringConverter(this);
        }
        if (!(target instanceof BuiltInAtomicType)) {
            return new Converter.DownCastingConverter(target, this);
        }
        // Where no case matches, this stub throws UnsupportedOperationException, while Saxon's
        // ConversionRules returns null for a conversion that is not allowed.
        throw new UnsupportedOperationException("No converter from " + source.getDisplayName() + " to " + target.getDisplayName());
    }

    public StringConverter getStringToDoubleConverter() {
        return BuiltInAtomicType.DOUBLE.getStringConverter(this);
    }
}
