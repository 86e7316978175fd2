// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;

public class ConversionRules {

    public Converter getConverter(AtomicType source, AtomicType target) {
        if (!(target instanceof BuiltInAtomicType) || source.getPrimitiveType() == target.getPrimitiveType()) {
            return new Converter.DownCastingConverter(target, this);
        }
        if (source.getPrimitiveType() == 513 || source.getPrimitiveType() == 631) {
            return target.getStringConverter(this);
        }
        throw new UnsupportedOperationException("No converter from " + source.getDisplayName() + " to " + target.getDisplayName());
    }

    public StringConverter getStringToDoubleConverter() {
        return BuiltInAtomicType.DOUBLE.getStringConverter(this);
    }
}
