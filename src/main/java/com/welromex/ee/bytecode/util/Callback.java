package com.welromex.ee.bytecode.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Static methods called from generated code. Those named after a function (fn:upper-case: upperCase)
 * do the work of that function for FunctionCallCompiler: an empty string argument arrives as "", an
 * empty item argument as null, and null returned stands for an empty result.
 */
public class Callback {

    /**
     * Make the dynamic or type error that generated code throws
     * @param message the error message
     * @param errorCode the error code, a local name in the error namespace
     * @param systemId the module in which the error occurred, or null
     * @param line the line number, or -1
     * @param isTypeError true if this is a type error
     * @return the exception, for the generated code to throw
     */
    public static XPathException makeXPathException(String message, String errorCode, String systemId, int line, boolean isTypeError) {
        XPathException e = new XPathException(message, errorCode);
        e.setIsTypeError(isTypeError);
        e.setLocator(new ExplicitLocation(systemId, line, -1));
        return e;
    }

    /**
     * fn:contains: whether the second string occurs in the first
     */
    public static boolean contains(CharSequence s, CharSequence part) {
        return s.toString().contains(part);
    }

    /**
     * fn:starts-with: whether the first string starts with the second
     */
    public static boolean startsWith(CharSequence s, CharSequence part) {
        return s.toString().startsWith(part.toString());
    }

    /**
     * fn:substring-before: the part of the first string before the first occurrence of the second
     */
    public static String substringBefore(CharSequence s, CharSequence part) {
        // An empty second string is found at 0, so the result is then "".
        int i = s.toString().indexOf(part.toString());
        return i < 0 ? "" : s.toString().substring(0, i);
    }

    /**
     * fn:substring-after: the part of the first string after the first occurrence of the second
     */
    public static String substringAfter(CharSequence s, CharSequence part) {
        int i = s.toString().indexOf(part.toString());
        // Skipping the match's length gives substringAfter("a=b", "=") = "b"; an empty second
        // string returns the whole first string.
        return i < 0 ? "" : s.toString().substring(i + part.length());
    }

    /**
     * fn:upper-case
     */
    public static String upperCase(CharSequence s) {
        // Locale.ROOT keeps the result independent of the default locale, in which the case of "i"
        // can differ.
        return s.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * fn:lower-case
     */
    public static String lowerCase(CharSequence s) {
        return s.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * fn:normalize-space: whitespace trimmed, and each run of it replaced by one space
     */
    public static String normalizeSpace(CharSequence s) {
        return Whitespace.collapseWhitespace(s).toString();
    }

    /**
     * fn:translate: each character found in the second string is replaced by the one at its position in the third, or
     * dropped
     */
    public static String translate(CharSequence s, CharSequence from, CharSequence to) {
        String f = from.toString();
        String t = to.toString();
        StringBuilder sb = new StringBuilder();
        // Steps by code point, so a surrogate pair is one character.
        for (int k = 0, c; k < s.length(); k += Character.charCount(c)) {
            c = Character.codePointAt(s, k);
            int i = f.indexOf(c);
            if (i < 0) {
                sb.appendCodePoint(c);
            } else if ((i = f.codePointCount(0, i)) < t.codePointCount(0, t.length())) {
                sb.appendCodePoint(t.codePointAt(t.offsetByCodePoints(0, i)));
            }
        }
        return sb.toString();
    }

    /**
     * fn:substring with two arguments: the characters from the rounded start position on
     */
    public static String substring(CharSequence s, NumericValue start) {
        return substring(s, start, null);
    }

    /**
     * fn:substring: the characters at positions p with round(start) &lt;= p &lt; round(start) + round(length)
     */
    public static String substring(CharSequence s, NumericValue start, NumericValue length) {
        // floor(x + 0.5) rounds halves upward. For substring("12345", 1.5, 2.6), from is 2 and to
        // is 2 + 3 = 5, so positions 2 to 4 give "234". A NaN bound fails every comparison and
        // gives "".
        double from = Math.floor(start.getDoubleValue() + 0.5);
        double to = length == null ? Double.POSITIVE_INFINITY : from + Math.floor(length.getDoubleValue() + 0.5);
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (int k = 0, c; k < s.length(); k += Character.charCount(c)) {
            c = Character.codePointAt(s, k);
            // p is the 1-based code-point position.
            if (++p >= from && p < to) {
                sb.appendCodePoint(c);
            }
        }
        return sb.toString();
    }

    /**
     * fn:string-join with one argument
     */
    public static String stringJoin(SequenceIterator items) throws XPathException {
        return stringJoin(items, "");
    }

    /**
     * fn:string-join: the string values of the items with the separator between them
     */
    public static String stringJoin(SequenceIterator items, CharSequence separator) throws XPathException {
        StringBuilder sb = new StringBuilder();
        CharSequence sep = "";
        for (Item i = items.next(); i != null; i = items.next()) {
            sb.append(sep).append(i.getStringValueCS());
            // The separator is set only after the first item, so it appears between items and
            // never before the first.
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * fn:matches: whether the regular expression matches a part of the string
     */
    public static boolean matches(CharSequence s, CharSequence regex) throws XPathException {
        try {
            // find() makes a match on any part of the string enough. The pattern uses
            // java.util.regex syntax and is compiled on every call.
            return Pattern.compile(regex.toString()).matcher(s).find();
        } catch (PatternSyntaxException e) {
            throw new XPathException(e.getMessage(), "FORX0002");
        }
    }

    /**
     * fn:round: half rounds towards positive infinity
     */
    public static NumericValue round(NumericValue x) {
        return round(x, null);
    }

    /**
     * fn:round with a precision
     */
    public static NumericValue round(NumericValue x, NumericValue precision) {
        // HALF_DOWN on a negative value rounds ties towards zero, so -2.5 gives -2 and 2.5 gives
        // 3, both towards positive infinity.
        return rounding(x, precision, x != null && x.getDoubleValue() < 0 ? RoundingMode.HALF_DOWN : RoundingMode.HALF_UP);
    }

    /**
     * fn:round-half-to-even
     */
    public static NumericValue roundHalfToEven(NumericValue x) {
        return roundHalfToEven(x, null);
    }

    /**
     * fn:round-half-to-even with a precision
     */
    public static NumericValue roundHalfToEven(NumericValue x, NumericValue precision) {
        return rounding(x, precision, RoundingMode.HALF_EVEN);
    }

    /**
     * fn:floor
     */
    public static NumericValue floor(NumericValue x) {
        return rounding(x, null, RoundingMode.FLOOR);
    }

    /**
     * fn:ceiling
     */
    public static NumericValue ceiling(NumericValue x) {
        return rounding(x, null, RoundingMode.CEILING);
    }

    private static NumericValue rounding(NumericValue x, NumericValue precision, RoundingMode mode) {
        double d = x == null ? 0 : x.getDoubleValue();
        // An empty argument (null), and NaN or infinite doubles, are returned unchanged.
        if (x == null || x instanceof DoubleValue && (Double.isNaN(d) || Double.isInfinite(d))) {
            return x;
        }
        // Double.toString gives the shortest decimal form. 2.675 rounded half-to-even to two
        // places gives 2.68, where the exact binary value would give 2.67.
        BigDecimal r = new BigDecimal(x instanceof DoubleValue ? Double.toString(d) : x.getStringValue())
                .setScale(precision == null ? 0 : (int) precision.longValue(), mode);
        if (x instanceof IntegerValue) {
            return Int64Value.makeIntegerValue(r.longValue());
        }
        // A zero result keeps the input's sign: round(-0.4) gives -0.0.
        return x instanceof BigDecimalValue ? new BigDecimalValue(r) : new DoubleValue(r.signum() == 0 ? Math.copySign(0.0, d) : r.doubleValue());
    }

    /**
     * fn:number: the value as a double, NaN if it has none
     */
    public static DoubleValue number(Item x) {
        if (x instanceof NumericValue) {
            return new DoubleValue(((NumericValue) x).getDoubleValue());
        } else if (x instanceof BooleanValue) {
            return new DoubleValue(x == BooleanValue.TRUE ? 1 : 0);
        }
        // Any other item converts through its string. An empty argument (null) or a string with no
        // double value gives NaN.
        ConversionResult d = x == null ? null : BuiltInAtomicType.DOUBLE.getStringConverter(null).convertString(x.getStringValueCS());
        return d instanceof DoubleValue ? (DoubleValue) d : new DoubleValue(Double.NaN);
    }

    /**
     * fn:sum with one argument: 0 for an empty sequence
     */
    public static Item sum(SequenceIterator items) throws XPathException {
        return sum(items, Int64Value.ZERO);
    }

    /**
     * fn:sum: the total of the numbers (untyped values taken as doubles), an integer if all are
     * integers, a decimal if there is no double, otherwise a double
     */
    public static Item sum(SequenceIterator items, Item zero) throws XPathException {
        Item i = items.next();
        // An empty sequence returns the zero argument as it is.
        if (i == null) {
            return zero;
        }
        BigDecimal exact = BigDecimal.ZERO;
        double total = 0;
        boolean decimal = false;
        boolean dbl = false;
        for (; i != null; i = items.next()) {
            NumericValue n = numeric(i);
            decimal |= n instanceof BigDecimalValue;
            dbl |= n instanceof DoubleValue;
            total += n.getDoubleValue();
            // The double total is always kept, while the exact decimal total stops growing once a
            // double appears. 1 plus decimal 2.5 gives decimal 3.5, but 1 plus 2.5e0 gives double
            // 3.5.
            exact = dbl ? exact : exact.add(new BigDecimal(n.getStringValue()));
        }
        return dbl ? new DoubleValue(total) : decimal ? new BigDecimalValue(exact) : Int64Value.makeIntegerValue(exact.longValue());
    }

    private static NumericValue numeric(Item i) throws XPathException {
        // An untyped value becomes a double, NaN if it is not numeric, and so makes the whole sum
        // a double.
        if (i instanceof UntypedAtomicValue) {
            return number(i);
        } else if (i instanceof NumericValue) {
            return (NumericValue) i;
        }
        throw new XPathException("Not a number: " + i.getStringValue(), "FORG0006");
    }

    /**
     * fn:min
     */
    public static Item min(SequenceIterator items) throws XPathException {
        return minimax(items, -1);
    }

    /**
     * fn:max
     */
    public static Item max(SequenceIterator items) throws XPathException {
        return minimax(items, 1);
    }

    /**
     * The least (sign -1) or greatest (sign 1) value: untyped values are taken as doubles, numbers
     * compare as numbers, NaN wins, and the result is a double if any value is one
     */
    private static Item minimax(SequenceIterator items, int sign) throws XPathException {
        Item best = null;
        boolean dbl = false;
        for (Item i = items.next(); i != null; i = items.next()) {
            if (i instanceof UntypedAtomicValue || i instanceof NumericValue) {
                NumericValue n = numeric(i);
                dbl |= n instanceof DoubleValue;
                // The first NaN ends the scan and is the result.
                if (n.isNaN()) {
                    return n;
                } else if (best == null || sign * Double.compare(n.getDoubleValue(), numeric(best).getDoubleValue()) > 0) {
                    best = n;
                }
            } else if (best == null || sign * compare(i, best) > 0) {
                best = i;
            }
        }
        // The best value keeps its own type until here and is turned into a double only if some
        // value was one. An empty sequence gives null.
        return dbl ? number(best) : best;
    }

    private static int compare(Item a, Item b) throws XPathException {
        if (a instanceof StringValue && b instanceof StringValue) {
            // Strings compare by String.compareTo, in UTF-16 code unit order.
            return a.getStringValue().compareTo(b.getStringValue());
        } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new XPathException("Cannot compare " + a.getStringValue() + " with " + b.getStringValue(), "FORG0006");
    }

    /**
     * fn:position: the context position
     */
    public static Int64Value position(XPathContext context) throws XPathException {
        FocusIterator focus = context.getCurrentIterator();
        // Without a focus there is no context position, so XPDY0002 is raised.
        if (focus == null) {
            throw new XPathException("The context item is absent", "XPDY0002");
        }
        return Int64Value.makeIntegerValue(focus.position());
    }

    /**
     * fn:last: the context size
     */
    public static Int64Value last(XPathContext context) throws XPathException {
        return Int64Value.makeIntegerValue(context.getLast());
    }

    /**
     * fn:name: the node's lexical QName, or ""
     */
    public static String name(NodeInfo node) {
        return node == null || node.getPrefix().isEmpty() ? localName(node) : node.getPrefix() + ":" + node.getLocalPart();
    }

    /**
     * fn:local-name
     */
    public static String localName(NodeInfo node) {
        return node == null ? "" : node.getLocalPart();
    }

    /**
     * fn:namespace-uri
     */
    public static AnyURIValue namespaceUri(NodeInfo node) {
        return new AnyURIValue(node == null ? "" : node.getURI());
    }

    /**
     * fn:node-name: the node's name, or null if it has none
     */
    public static QNameValue nodeName(NodeInfo node) {
        // A node without a local name, such as a document or text node, has no name and gives the
        // empty result.
        return node == null || node.getLocalPart().isEmpty() ? null
                : new QNameValue(new StructuredQName(node.getPrefix(), node.getURI(), node.getLocalPart()));
    }

    /**
     * fn:root: the topmost ancestor-or-self
     */
    public static NodeInfo root(NodeInfo node) {
        while (node != null && node.getParent() != null) {
            node = node.getParent();
        }
        return node;
    }

    /**
     * fn:generate-id: the node's identifier, or ""
     */
    public static String generateId(NodeInfo node) {
        FastStringBuffer sb = new FastStringBuffer(16);
        if (node != null) {
            node.generateId(sb);
        }
        return sb.toString();
    }

    /**
     * fn:base-uri
     */
    public static AnyURIValue baseUri(NodeInfo node) {
        String base = node == null ? null : node.getBaseURI();
        // A node without a base URI gives the empty result, not "".
        return base == null ? null : new AnyURIValue(base);
    }

    /**
     * fn:QName: an expanded name from a namespace URI and a lexical QName
     */
    public static QNameValue qName(CharSequence uri, CharSequence lexical) throws XPathException {
        String s = lexical.toString();
        int colon = s.indexOf(':');
        // With no colon, colon is -1, so the prefix is "" and the local part is the whole string.
        String prefix = s.substring(0, Math.max(colon, 0));
        // A prefixed name needs a non-empty namespace URI: "x:a" with uri "" raises FOCA0002.
        if (!NameChecker.isValidNCName(s.substring(colon + 1)) || colon >= 0 && (!NameChecker.isValidNCName(prefix) || uri.length() == 0)) {
            throw new XPathException("Invalid QName " + s, "FOCA0002");
        }
        return new QNameValue(new StructuredQName(prefix, uri.toString(), s.substring(colon + 1)));
    }

    /**
     * Group 1 is lazy, so a trailing timezone goes to group 2: "12:00:00+01:00" splits into
     * "12:00:00" and "+01:00".
     */
    private static final Pattern ZONED = Pattern.compile("(.*?)(Z|[+-]\\d\\d:\\d\\d)?");

    /**
     * fn:dateTime: a dateTime from the lexical forms of a date and a time, which may each have a timezone
     */
    public static DateTimeValue dateTime(CharSequence date, CharSequence time) throws XPathException {
        Matcher d = ZONED.matcher(date);
        Matcher t = ZONED.matcher(time);
        // Generated code passes "" for an empty argument, which gives the empty result.
        if (!d.matches() || !t.matches() || date.length() == 0 || time.length() == 0) {
            return null;
        }
        // The date's timezone is used if present, else the time's. When both are given they must
        // be the same offset, compared as ZoneOffsets so "Z" equals "+00:00".
        String zone = d.group(2) == null ? t.group(2) : d.group(2);
        if (t.group(2) != null && !ZoneOffset.of(zone).equals(ZoneOffset.of(t.group(2)))) {
            throw new XPathException("The date and time have different timezones", "FORG0008");
        }
        LocalDateTime local = LocalDateTime.parse(d.group(1) + "T" + t.group(1));
        // Without a timezone the calendar is placed in UTC, but the flag records that no timezone
        // was given.
        return new DateTimeValue(GregorianCalendar.from(local.atZone(zone == null ? ZoneOffset.UTC : ZoneOffset.of(zone))), zone != null);
    }

    /**
     * Groups 1 to 3 read a date and groups 4 to 6 a time. find() is repeated, so a dateTime yields
     * both: "12:30:15.5" gives hours 12, minutes 30 and seconds 15.5.
     */
    private static final Pattern CALENDAR = Pattern.compile("(-?\\d+)-(\\d+)-(\\d+)|(\\d+):(\\d+):([\\d.]+)");

    /**
     * The component of a date, time or dateTime value in the given group of CALENDAR: a decimal for the seconds, else
     * an integer
     */
    private static Item component(AtomicValue value, int group) {
        // An empty argument (null) matches nothing and gives null.
        Matcher m = CALENDAR.matcher(value == null ? "" : value.getStringValue());
        while (m.find()) {
            if (m.group(group) != null) {
                return group == 6 ? new BigDecimalValue(new BigDecimal(m.group(6))) : Int64Value.makeIntegerValue(Long.parseLong(m.group(group)));
            }
        }
        return null;
    }

    /**
     * fn:year-from-date and fn:year-from-dateTime
     */
    public static Item year(AtomicValue value) {
        return component(value, 1);
    }

    /**
     * fn:month-from-date and fn:month-from-dateTime
     */
    public static Item month(AtomicValue value) {
        return component(value, 2);
    }

    /**
     * fn:day-from-date and fn:day-from-dateTime
     */
    public static Item day(AtomicValue value) {
        return component(value, 3);
    }

    /**
     * fn:hours-from-time and fn:hours-from-dateTime
     */
    public static Item hours(AtomicValue value) {
        return component(value, 4);
    }

    /**
     * fn:minutes-from-time and fn:minutes-from-dateTime
     */
    public static Item minutes(AtomicValue value) {
        return component(value, 5);
    }

    /**
     * fn:seconds-from-time and fn:seconds-from-dateTime
     */
    public static Item seconds(AtomicValue value) {
        return component(value, 6);
    }
}
