// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public abstract class StringConverter extends Converter {

    public abstract ConversionResult convertString(CharSequence input);

    public ConversionResult convert(AtomicValue input) {
        return convertString(input.getStringValueCS());
    }

    public Converter setNamespaceResolver(NamespaceResolver resolver) {
        return this;
    }

    public ValidationFailure validate(CharSequence input) {
        ConversionResult result = convertString(input);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    public static class StringToStringSubtype extends StringConverter {

        private final ConversionRules rules;
        private final AtomicType targetType;

        public StringToStringSubtype(ConversionRules rules, AtomicType targetType) {
            this.rules = rules;
            this.targetType = targetType;
        }

        public ConversionResult convertString(CharSequence input) {
            CharSequence cs = Whitespace.applyWhitespaceNormalization(targetType.getWhitespaceAction(), input);
            StringValue value = new StringValue(cs, targetType);
            ValidationFailure failure = targetType.validate(value, cs, rules);
            return failure == null ? value : failure;
        }
    }

    public static class StringToDouble extends StringConverter {

        public ConversionResult convertString(CharSequence input) {
            String s = Whitespace.trim(input.toString());
            if (s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|[+-]?INF|NaN")) {
                return new DoubleValue(Double.parseDouble(s.replace("INF", "Infinity")));
            }
            return new ValidationFailure("Cannot convert string \"" + s + "\" to xs:double");
        }
    }

    public static class StringToDerivedStringSubtype extends StringToStringSubtype {

        public StringToDerivedStringSubtype(ConversionRules rules, AtomicType targetType) {
            super(rules, targetType);
        }
    }

    public static class StringToNonStringDerivedType extends StringConverter {

        private final StringConverter phaseOne;
        private final Converter.DownCastingConverter phaseTwo;

        public StringToNonStringDerivedType(StringConverter phaseOne, Converter.DownCastingConverter phaseTwo) {
            this.phaseOne = phaseOne;
            this.phaseTwo = phaseTwo;
        }

        public Converter setNamespaceResolver(NamespaceResolver resolver) {
            return new StringToNonStringDerivedType((StringConverter) phaseOne.setNamespaceResolver(resolver), phaseTwo);
        }

        public ConversionResult convertString(CharSequence input) {
            ConversionResult first = phaseOne.convertString(input);
            return first instanceof ValidationFailure ? first
                    : phaseTwo.convert((AtomicValue) first, Whitespace.collapseWhitespace(input));
        }
    }
}
