// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.Whitespace;

public class BuiltInAtomicType extends BuiltInType implements AtomicType {

    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType(632, "anyAtomicType", null, false);
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType(513, "string", ANY_ATOMIC, true);
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType(517, "double", ANY_ATOMIC, true);
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType(631, "untypedAtomic", ANY_ATOMIC, true);
    public static final BuiltInAtomicType DATE_TIME_STAMP;
    public static final BuiltInAtomicType NCNAME;

    static {
        String[] primitives = {"boolean", "decimal", "float", "", "duration", "dateTime", "time", "date",
                "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary", "anyURI",
                "QName", "NOTATION"};
        for (int i = 0; i < primitives.length; i++) {
            if (!primitives[i].isEmpty()) {
                new BuiltInAtomicType(514 + i, primitives[i], ANY_ATOMIC, true);
            }
        }
        BuiltInAtomicType duration = (BuiltInAtomicType) BuiltInType.getSchemaType(518);
        new BuiltInAtomicType(633, "yearMonthDuration", duration, true);
        new BuiltInAtomicType(634, "dayTimeDuration", duration, true);
        DATE_TIME_STAMP = new BuiltInAtomicType(565, "dateTimeStamp", (BuiltInAtomicType) BuiltInType.getSchemaType(519), false);
        BuiltInAtomicType integer = new BuiltInAtomicType(533, "integer", (BuiltInAtomicType) BuiltInType.getSchemaType(515), false);
        BuiltInAtomicType nonPos = new BuiltInAtomicType(535, "nonPositiveInteger", integer, false);
        new BuiltInAtomicType(536, "negativeInteger", nonPos, false);
        BuiltInAtomicType lng = new BuiltInAtomicType(537, "long", integer, false);
        BuiltInAtomicType in = new BuiltInAtomicType(538, "int", lng, false);
        BuiltInAtomicType sh = new BuiltInAtomicType(539, "short", in, false);
        new BuiltInAtomicType(540, "byte", sh, false);
        BuiltInAtomicType nonNeg = new BuiltInAtomicType(541, "nonNegativeInteger", integer, false);
        new BuiltInAtomicType(542, "positiveInteger", nonNeg, false);
        BuiltInAtomicType ulng = new BuiltInAtomicType(543, "unsignedLong", nonNeg, false);
        BuiltInAtomicType uin = new BuiltInAtomicType(544, "unsignedInt", ulng, false);
        BuiltInAtomicType ush = new BuiltInAtomicType(545, "unsignedShort", uin, false);
        new BuiltInAtomicType(546, "unsignedByte", ush, false);
        BuiltInAtomicType norm = new BuiltInAtomicType(553, "normalizedString", STRING, false);
        BuiltInAtomicType token = new BuiltInAtomicType(554, "token", norm, false);
        new BuiltInAtomicType(555, "language", token, false);
        new BuiltInAtomicType(556, "NMTOKEN", token, false);
        BuiltInAtomicType name = new BuiltInAtomicType(558, "Name", token, false);
        NCNAME = new BuiltInAtomicType(559, "NCName", name, false);
        new BuiltInAtomicType(560, "ID", NCNAME, false);
        new BuiltInAtomicType(561, "IDREF", NCNAME, false);
        new BuiltInAtomicType(563, "ENTITY", NCNAME, false);
    }

    private static final String[][] RANGES = {{"nonPositiveInteger", null, "0"}, {"negativeInteger", null, "-1"},
            {"long", "-9223372036854775808", "9223372036854775807"}, {"int", "-2147483648", "2147483647"},
            {"short", "-32768", "32767"}, {"byte", "-128", "127"}, {"nonNegativeInteger", "0", null},
            {"positiveInteger", "1", null}, {"unsignedLong", "0", "18446744073709551615"},
            {"unsignedInt", "0", "4294967295"}, {"unsignedShort", "0", "65535"}, {"unsignedByte", "0", "255"}};

    private static final String[] DATES = {"Y-M-DTh", "h", "Y-M-D", "Y-M", "Y", "--M-D", "---D", "--M"};

    private final BuiltInAtomicType baseType;
    private final boolean primitive;
    private UType uType;

    private BuiltInAtomicType(int fingerprint, String localName, BuiltInAtomicType baseType, boolean primitive) {
        super(fingerprint, localName);
        this.baseType = baseType;
        this.primitive = primitive;
        register(this);
    }

    public String toString() {
        return getDisplayName();
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isComplexType() {
        return false;
    }

    public boolean isAtomicType() {
        return true;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isPlainType() {
        return true;
    }

    public SchemaType getBaseType() {
        return baseType == null ? AnySimpleType.getInstance() : baseType;
    }

    public boolean isIdType() {
        return fingerprint == 560;
    }

    public boolean isIdRefType() {
        return fingerprint == 561;
    }

    public boolean isPrimitiveType() {
        return primitive;
    }

    public AtomicType getPrimitiveItemType() {
        return primitive || baseType == null || fingerprint == 533 ? this : baseType.getPrimitiveItemType();
    }

    public int getPrimitiveType() {
        return getPrimitiveItemType().getFingerprint();
    }

    public boolean isNamespaceSensitive() {
        int p = getPrimitiveType();
        return p == 530 || p == 531;
    }

    public boolean isOrdered(boolean optimistic) {
        int p = getPrimitiveType();
        return p != 530 && p != 531 && p != 632 && (p < 522 || p > 526) && (p != 518 || optimistic);
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    public int getWhitespaceAction() {
        return fingerprint == 513 ? Whitespace.PRESERVE : fingerprint == 553 ? Whitespace.REPLACE : Whitespace.COLLAPSE;
    }

    public UType getUType() {
        BuiltInAtomicType prim = (BuiltInAtomicType) getSchemaType(getPrimitiveType() == 533 ? 515 : getPrimitiveType());
        if (prim.uType == null) {
            int p = prim.fingerprint;
            prim.uType = p == 631 ? UType.UNTYPED_ATOMIC : new UType(p == 632 ? 0xFFFFF : p > 600 ? 1 << 5 : 1 << (p - 513));
        }
        return prim.uType;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof AtomicValue && Type.isSubType(((AtomicValue) item).getItemType(), this);
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        int p = getPrimitiveType();
        if (p == 513 || p == 529 || p == 631) {
            return new StringConverter.StringToStringSubtype(rules, this);
        }
        if (p == 517) {
            return new StringConverter.StringToDouble();
        }
        return new Parser(rules, null);
    }

    private class Parser extends StringConverter {

        private final ConversionRules rules;
        private final NamespaceResolver resolver;

        Parser(ConversionRules rules, NamespaceResolver resolver) {
            this.rules = rules;
            this.resolver = resolver;
        }

        public Converter setNamespaceResolver(NamespaceResolver resolver) {
            return new Parser(rules, resolver);
        }

        public ConversionResult convertString(CharSequence input) {
            String s = Whitespace.trim(input).toString();
            AtomicValue v;
            try {
                v = parse(getPrimitiveType(), s, resolver);
            } catch (RuntimeException e) {
                v = null;
            }
            ValidationFailure vf = v == null ? new ValidationFailure("Cannot convert string " + Err.wrap(s, Err.VALUE)
                    + " to " + getDisplayName()) : BuiltInAtomicType.this.validate(v, s, rules);
            return vf == null ? v : vf;
        }
    }

    private AtomicValue parse(int p, String s, NamespaceResolver resolver) {
        if (p == 514) {
            return s.equals("true") || s.equals("1") ? BooleanValue.TRUE : s.equals("false") || s.equals("0") ? BooleanValue.FALSE : null;
        } else if (p == 533) {
            // Only integers that fit in a Java long parse here: bitLength() < 64 excludes
            // 9223372036854775808 (bitLength 64), so any larger integer fails to convert, as do
            // unsignedLong values above the long range. Saxon's xs:integer has no size limit.
            return s.matches("[+-]?\\d+") && new BigInteger(s).bitLength() < 64 ? new Int64Value(Long.parseLong(s)).copyAsSubType(this) : null;
        } else if (p == 515) {
            return s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)") ? new BigDecimalValue(new BigDecimal(s)) : null;
        } else if (p == 516) {
            float f = (float) ((DoubleValue) new StringConverter.StringToDouble().convertString(s)).getDoubleValue();
            return new Value(FloatValue.floatToString(f), (double) f);
        } else if (p == 527) {
            return s.matches("([0-9a-fA-F]{2})*") ? new Value(s, s.toUpperCase()) : null;
        } else if (p == 528) {
            String b = s.replace(" ", "");
            return b.length() % 4 == 0 ? new Value(s, Base64.getEncoder().encodeToString(Base64.getDecoder().decode(b))) : null;
        } else if (p == 530 || p == 531) {
            int colon = s.indexOf(':');
            String prefix = colon < 0 ? "" : s.substring(0, colon);
            String uri = resolver != null ? resolver.getURIForPrefix(prefix, true) : prefix.isEmpty() ? "" : null;
            if (uri == null || !NameChecker.isValidNCName(s.substring(colon + 1)) || colon > 0 && !NameChecker.isValidNCName(prefix)) {
                return null;
            }
            QNameValue q = new QNameValue(new StructuredQName(prefix, uri, s.substring(colon + 1)));
            q.setTypeLabel(this);
            return q;
        } else if (p == 518 || p == 633 || p == 634) {
            Matcher m = Pattern.compile("-?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?").matcher(s);
            if (!m.matches() || s.endsWith("P") || s.endsWith("T") || p == 633 && s.matches(".*[DT].*") || p == 634 && s.matches("[^T]*[YM].*")) {
                return null;
            }
            BigDecimal[] n = new BigDecimal[7];
            for (int i = 1; i < 7; i++) {
                n[i] = m.group(i) == null ? BigDecimal.ZERO : new BigDecimal(m.group(i));
            }
            BigDecimal seconds = n[3].multiply(BigDecimal.valueOf(86400)).add(n[4].multiply(BigDecimal.valueOf(3600)))
                    .add(n[5].multiply(BigDecimal.valueOf(60))).add(n[6]);
            BigDecimal key = n[1].multiply(BigDecimal.valueOf(12)).add(n[2]).movePointRight(20).add(seconds);
            return new Value(s, s.startsWith("-") ? key.negate() : key);
        } else if (p >= 519 && p <= 526) {
            Matcher m = Pattern.compile(DATES[p - 519].replace("Y", "(?<y>-?\\d{4,})").replace("M", "(?<mo>\\d\\d)")
                    .replace("D", "(?<d>\\d\\d)").replace("h", "(?<h>\\d\\d):(?<mi>\\d\\d):(?<s>\\d\\d(?:\\.\\d+)?)")
                    + "(?<tz>Z|[+-]\\d\\d:\\d\\d)?").matcher(s);
            if (!m.matches()) {
                return null;
            }
            BigDecimal second = new BigDecimal(group(m, "s", "0"));
            int hour = Integer.parseInt(group(m, "h", "0"));
            int minute = Integer.parseInt(group(m, "mi", "0"));
            // A value with no timezone is treated as UTC for ordering and equality here. In XPath
            // it stays without a timezone and is compared using the implicit timezone of the
            // dynamic context.
            ZoneOffset zone = m.group("tz") == null ? ZoneOffset.UTC : ZoneOffset.of(m.group("tz"));
            if (hour == 24 && (minute != 0 || second.signum() != 0) || Math.abs(zone.getTotalSeconds()) > 50400) {
                return null;
            }
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(group(m, "y", "1972")), Integer.parseInt(group(m, "mo", "1")),
                    Integer.parseInt(group(m, "d", "1")), hour == 24 ? 0 : hour, minute, second.intValue()).plusDays(hour / 24);
            return new Value(s, BigDecimal.valueOf(t.toEpochSecond(zone)).add(second.remainder(BigDecimal.ONE)));
        }
        return null;
    }

    private static String group(Matcher m, String name, String absent) {
        try {
            return m.group(name);
        } catch (IllegalArgumentException e) {
            return absent;
        }
    }

    private final class Value extends AtomicValue implements Comparable<Value> {

        /**
         * The string value is the trimmed input exactly as written, not a canonical form. Saxon's
         * own hexBinary, duration and date/time values give canonical strings, such as uppercase
         * hex digits for xs:hexBinary.
         */
        private final String string;
        private final Comparable<Object> key;

        @SuppressWarnings("unchecked")
        Value(String string, Comparable<?> key) {
            this.string = string;
            this.key = (Comparable<Object>) (key instanceof BigDecimal ? ((BigDecimal) key).stripTrailingZeros() : key);
            typeLabel = BuiltInAtomicType.this;
        }

        public String getStringValue() {
            return string;
        }

        public int compareTo(Value other) {
            return key.compareTo(other.key);
        }

        public boolean equals(Object other) {
            return other instanceof Value && ((Value) other).key.getClass() == key.getClass() && key.equals(((Value) other).key);
        }

        public int hashCode() {
            return key.hashCode();
        }
    }

    private StringConverter getStringConverter(ConversionRules rules, NamespaceResolver resolver) {
        StringConverter converter = getStringConverter(rules);
        return isNamespaceSensitive() ? (StringConverter) converter.setNamespaceResolver(resolver) : converter;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        return getStringConverter(rules, resolver).validate(value);
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        return getStringConverter(rules, resolver).convertString(value).asAtomic();
    }

    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules) {
        if (baseType != null && !baseType.primitive && baseType != ANY_ATOMIC) {
            ValidationFailure vf = baseType.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }
        String s = (lexicalValue == null ? primValue.getStringValueCS() : lexicalValue).toString();
        boolean ok = true;
        switch (localName) {
            case "normalizedString":
                ok = s.indexOf('\r') < 0 && s.indexOf('\n') < 0 && s.indexOf('\t') < 0;
                break;
            case "token":
                ok = !s.startsWith(" ") && !s.endsWith(" ") && !s.contains("  ");
                break;
            case "language":
                ok = s.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
                break;
            case "NMTOKEN":
                ok = NameChecker.isValidNCName("_" + s.replace(':', '_'));
                break;
            case "Name":
                ok = NameChecker.isValidNCName(s.replace(':', '_'));
                break;
            case "NCName":
                ok = NameChecker.isValidNCName(s);
                break;
            case "dateTimeStamp":
                ok = s.matches(".*(Z|[+-]\\d\\d:\\d\\d)");
                break;
            default:
                for (String[] range : RANGES) {
                    if (range[0].equals(localName)) {
                        BigInteger v = new BigInteger(primValue.getStringValue());
                        ok = (range[1] == null || v.compareTo(new BigInteger(range[1])) >= 0)
                                && (range[2] == null || v.compareTo(new BigInteger(range[2])) <= 0);
                    }
                }
        }
        if (ok) {
            return null;
        }
        ValidationFailure vf = new ValidationFailure("The value '" + s + "' is not a valid " + getDisplayName());
        vf.setSchemaType(this);
        return vf;
    }

    public Function getComponentAsFunction() {
        return BuiltInType.componentFunction(this, "Simple Type Definition", "atomic");
    }

    public static final BuiltInAtomicType BOOLEAN = (BuiltInAtomicType) BuiltInType.getSchemaType(514);
    public static final BuiltInAtomicType INTEGER = (BuiltInAtomicType) BuiltInType.getSchemaType(533);
    public static final BuiltInAtomicType DATE_TIME = (BuiltInAtomicType) BuiltInType.getSchemaType(519);
}
