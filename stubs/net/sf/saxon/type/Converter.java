// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public abstract class Converter {

    public static final ToStringConverter TO_STRING = new ToStringConverter();

    public abstract ConversionResult convert(AtomicValue input);

    public static AtomicValue convert(AtomicValue value, AtomicType targetType, ConversionRules rules)
            throws ValidationException {
        return rules.getConverter(value.getItemType(), targetType).convert(value).asAtomic();
    }

    public static class DownCastingConverter extends Converter {

        private final AtomicType targetType;
        private final ConversionRules rules;

        public DownCastingConverter(AtomicType targetType, ConversionRules rules) {
            this.targetType = targetType;
            this.rules = rules;
        }

        public ConversionResult convert(AtomicValue input) {
            return convert(input, null);
        }

        public ConversionResult convert(AtomicValue input, CharSequence lexicalForm) {
            AtomicValue result = input.copyAsSubType(targetType);
            ValidationFailure failure = targetType.validate(result, lexicalForm, rules);
            return failure == null ? result : failure;
        }
    }

    public static class ToStringConverter extends Converter {
        public ConversionResult convert(AtomicValue input) {
            return StringValue.makeStringValue(input.getStringValueCS());
        }
    }
}
