// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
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

    private final BuiltInAtomicType baseType;
    private final boolean primitive;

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

    private UType uType;

    public UType getUType() {
        int primitive = getPrimitiveType() == 533 ? 515 : getPrimitiveType();
        BuiltInAtomicType prim = (BuiltInAtomicType) BuiltInType.getSchemaType(primitive);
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
        if (p != 514 && p != 515 && p != 533) {
            throw new UnsupportedOperationException("No string converter for " + getDisplayName());
        }
        return new StringConverter() {
            public ConversionResult convertString(CharSequence input) {
                String s = Whitespace.trim(input).toString();
                AtomicValue v = null;
                if (p == 514) {
                    v = s.equals("true") || s.equals("1") ? BooleanValue.TRUE : s.equals("false") || s.equals("0") ? BooleanValue.FALSE : null;
                } else if (p == 533 && s.matches("[+-]?\\d+") && new BigInteger(s).bitLength() < 64) {
                    v = new Int64Value(Long.parseLong(s)).copyAsSubType(BuiltInAtomicType.this);
                } else if (p == 515 && s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
                    v = new BigDecimalValue(new BigDecimal(s));
                }
                ValidationFailure vf = v == null ? new ValidationFailure("Cannot convert string " + Err.wrap(s, Err.VALUE)
                        + " to " + getDisplayName()) : BuiltInAtomicType.this.validate(v, s, rules);
                return vf == null ? v : vf;
            }
        };
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        return converter.validate(value);
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            converter = (StringConverter) converter.setNamespaceResolver(resolver);
        }
        return converter.convertString(value).asAtomic();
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
