// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

public class CoreFunction extends SystemFunction {

    /**
     * Only the one-argument forms of number and the node-name functions are listed, while XPath
     * also defines zero-argument forms that use the context item.
     */
    public static final String ARITIES = "contains 2 2 starts-with 2 2 substring-before 2 2 substring-after 2 2 "
            + "upper-case 1 1 lower-case 1 1 normalize-space 1 1 translate 3 3 substring 2 3 string-join 1 2 matches 2 2 "
            + "round 1 2 round-half-to-even 1 2 floor 1 1 ceiling 1 1 number 1 1 sum 1 2 position 0 0 "
            + "name 1 1 local-name 1 1 namespace-uri 1 1 node-name 1 1 generate-id 1 1 base-uri 1 1 "
            + "QName 2 2 dateTime 2 2 year-from-dateTime 1 1 seconds-from-dateTime 1 1";

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        Item[] a = new Item[args.length];
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i].head();
            s[i] = a[i] == null ? "" : a[i].getStringValue();
        }
        // A first argument that is not a node is treated like an empty one, where Saxon raises a
        // type error.
        NodeInfo node = a.length > 0 ? (NodeInfo) (a[0] instanceof NodeInfo ? a[0] : null) : null;
        String fn = getFunctionName().getLocalPart();
        Item r;
        switch (fn) {
            case "contains":
                r = BooleanValue.get(s[0].indexOf(s[1]) >= 0);
                break;
            case "starts-with":
                r = BooleanValue.get(s[0].startsWith(s[1]));
                break;
            case "substring-before":
                r = new StringValue(s[0].contains(s[1]) ? s[0].substring(0, s[0].indexOf(s[1])) : "");
                break;
            case "substring-after":
                r = new StringValue(s[0].contains(s[1]) ? s[0].substring(s[0].indexOf(s[1]) + s[1].length()) : "");
                break;
            case "upper-case":
                r = new StringValue(s[0].toUpperCase(Locale.ROOT));
                break;
            case "lower-case":
                r = new StringValue(s[0].toLowerCase(Locale.ROOT));
                break;
            case "normalize-space":
                r = new StringValue(Whitespace.collapseWhitespace(s[0]));
                break;
            case "translate":
            case "substring":
                int[] c = codePoints(s[0]);
                StringBuilder sb = new StringBuilder();
                if (fn.equals("translate")) {
                    int[] from = codePoints(s[1]);
                    int[] to = codePoints(s[2]);
                    for (int x : c) {
                        int i = 0;
                        while (i < from.length && from[i] != x) {
                            i++;
                        }
                        if (i < to.length || i == from.length) {
                            sb.appendCodePoint(i == from.length ? x : to[i]);
                        }
                    }
                } else {
                    double start = Math.floor(((NumericValue) a[1]).getDoubleValue() + 0.5);
                    double end = a.length < 3 ? Double.POSITIVE_INFINITY : start + Math.floor(((NumericValue) a[2]).getDoubleValue() + 0.5);
                    for (int i = 0; i < c.length; i++) {
                        if (i + 1 >= start && i + 1 < end) {
                            sb.appendCodePoint(c[i]);
                        }
                    }
                }
                r = new StringValue(sb);
                break;
            case "string-join":
                List<String> strings = new ArrayList<String>();
                for (Item x : all(args[0], false)) {
                    strings.add(x.getStringValue());
                }
                r = new StringValue(String.join(a.length > 1 ? s[1] : "", strings));
                break;
            case "matches":
                try {
                    // The pattern is compiled as a Java regular expression rather than by XPath
                    // regex rules as in Saxon, and no flags argument is accepted.
                    r = BooleanValue.get(Pattern.compile(s[1]).matcher(s[0]).find());
                } catch (PatternSyntaxException e) {
                    throw new XPathException(e.getMessage(), "FORX0002");
                }
                break;
            case "round":
            case "round-half-to-even":
            case "floor":
            case "ceiling":
                r = a[0] == null ? null
                        : round((NumericValue) a[0], a.length > 1 ? (int) ((NumericValue) a[1]).longValue() : 0, fn);
                break;
            case "number":
                r = number(a[0]);
                break;
            case "sum":
                r = sum(all(args[0], true), a.length > 1 ? a[1] : Int64Value.ZERO);
                break;
            case "min":
            case "max":
                r = minimax(all(args[0], true), fn.equals("max") ? 1 : -1);
                break;
            case "position":
                if (context.getCurrentIterator() == null) {
                    throw new XPathException("No context item", "XPDY0002");
                }
                r = Int64Value.makeIntegerValue(context.getCurrentIterator().position());
                break;
            case "last":
                r = Int64Value.makeIntegerValue(context.getLast());
                break;
            case "name":
                r = new StringValue(node == null ? ""
                        : (node.getPrefix().isEmpty() ? "" : node.getPrefix() + ":") + node.getLocalPart());
                break;
            case "local-name":
                r = new StringValue(node == null ? "" : node.getLocalPart());
                break;
            case "namespace-uri":
                r = new AnyURIValue(node == null ? "" : node.getURI());
                break;
            case "node-name":
                r = node == null || node.getLocalPart().isEmpty() ? null
                        : new QNameValue(new StructuredQName(node.getPrefix(), node.getURI(), node.getLocalPart()));
                break;
            case "root":
                NodeInfo n = node;
                while (n != null && n.getParent() != null) {
                    n = n.getParent();
                }
                r = n;
                break;
            case "generate-id":
                FastStringBuffer id = new FastStringBuffer(16);
                if (node != null) {
                    node.generateId(id);
                }
                r = new StringValue(id);
                break;
            case "base-uri":
                r = node == null || node.getBaseURI() == null ? null : new AnyURIValue(node.getBaseURI());
                break;
            case "QName":
                String[] parts = s[1].split(":", -1);
                String local = parts[parts.length - 1];
                String prefix = parts.length == 2 ? parts[0] : "";
                if (parts.length > 2 || !NameChecker.isValidNCName(local) || parts.length == 2 && (!NameChecker.isValidNCName(prefix) || s[0].isEmpty())) {
                    throw new XPathException("Invalid QName " + s[1], "FOCA0002");
                }
                r = new QNameValue(new StructuredQName(prefix, s[0], local));
                break;
            case "dateTime":
                r = a[0] == null || a[1] == null ? null : dateTime(s[0], s[1]);
                break;
            default:
                if (a[0] == null) {
                    r = null;
                    break;
                }
                TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(s[0]);
                if (fn.equals("year-from-dateTime")) {
                    r = Int64Value.makeIntegerValue(t.get(ChronoField.YEAR));
                } else {
                    r = new BigDecimalValue(BigDecimal.valueOf(t.get(ChronoField.SECOND_OF_MINUTE))
                            .add(BigDecimal.valueOf(t.get(ChronoField.NANO_OF_SECOND), 9)));
                }
        }
        return r == null ? EmptySequence.getInstance() : r;
    }

    private static List<Item> all(Sequence seq, boolean numbers) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        SequenceIterator it = seq.iterate();
        for (Item x = it.next(); x != null; x = it.next()) {
            items.add(numbers && x instanceof UntypedAtomicValue ? number(x) : x);
        }
        return items;
    }

    private static Item round(NumericValue x, int scale, String fn) {
        double d = x.getDoubleValue();
        if (x instanceof DoubleValue && (Double.isNaN(d) || Double.isInfinite(d))) {
            return x;
        }
        RoundingMode mode = fn.equals("floor") ? RoundingMode.FLOOR : fn.equals("ceiling") ? RoundingMode.CEILING
                : fn.equals("round-half-to-even") ? RoundingMode.HALF_EVEN : d < 0 ? RoundingMode.HALF_DOWN : RoundingMode.HALF_UP;
        BigDecimal r = (x instanceof DoubleValue ? BigDecimal.valueOf(d) : new BigDecimal(x.getStringValue())).setScale(scale, mode);
        // A float argument comes back as an xs:double here, while Saxon's rounding functions keep
        // the xs:float type.
        return x instanceof IntegerValue ? Int64Value.makeIntegerValue(r.longValue()) : x instanceof BigDecimalValue
                ? new BigDecimalValue(r) : new DoubleValue(r.signum() == 0 ? Math.copySign(0.0, d) : r.doubleValue());
    }

    private static DoubleValue number(Item x) {
        if (x instanceof NumericValue || x instanceof BooleanValue) {
            return new DoubleValue(x instanceof NumericValue ? ((NumericValue) x).getDoubleValue() : x == BooleanValue.TRUE ? 1 : 0);
        }
        Object d = x == null ? null : BuiltInAtomicType.DOUBLE.getStringConverter(null).convertString(x.getStringValue());
        return d instanceof DoubleValue ? (DoubleValue) d : new DoubleValue(Double.NaN);
    }

    private static Item sum(List<Item> items, Item zero) throws XPathException {
        BigDecimal exact = BigDecimal.ZERO;
        double total = 0;
        for (Item x : items) {
            // Durations are rejected with FORG0006 here, while Saxon's sum also adds xs:duration
            // values.
            if (!(x instanceof NumericValue)) {
                throw new XPathException("sum() of a non-numeric value", "FORG0006");
            }
            total += ((NumericValue) x).getDoubleValue();
            exact = exact.add(x instanceof DoubleValue ? BigDecimal.ZERO : new BigDecimal(x.getStringValue()));
        }
        if (items.isEmpty()) {
            return zero;
        } else if (containsDouble(items)) {
            return new DoubleValue(total);
        }
        for (Item x : items) {
            if (!(x instanceof IntegerValue)) {
                return new BigDecimalValue(exact);
            }
        }
        return Int64Value.makeIntegerValue(exact.longValue());
    }

    private static Item minimax(List<Item> items, int sign) throws XPathException {
        Item best = null;
        for (Item x : items) {
            if (x instanceof NumericValue && ((NumericValue) x).isNaN()) {
                return x;
            }
            int c;
            if (best == null) {
                c = 1;
            } else if (x instanceof NumericValue && best instanceof NumericValue) {
                c = Double.compare(((NumericValue) x).getDoubleValue(), ((NumericValue) best).getDoubleValue());
            } else if (x instanceof StringValue && best instanceof StringValue) {
                c = x.getStringValue().compareTo(best.getStringValue());
            } else if (x instanceof Comparable && x.getClass() == best.getClass()) {
                c = ((Comparable) x).compareTo(best);
            } else {
                throw new XPathException("Cannot compare " + x.getStringValue() + " with " + best.getStringValue(), "FORG0006");
            }
            best = best == null || sign * c > 0 ? x : best;
        }
        return best != null && containsDouble(items) ? number(best) : best;
    }

    private static boolean containsDouble(List<Item> items) {
        for (Item x : items) {
            if (x instanceof DoubleValue) {
                return true;
            }
        }
        return false;
    }

    private static int[] codePoints(String s) {
        int[] c = new int[s.codePointCount(0, s.length())];
        for (int i = 0, k = 0; k < c.length; k++) {
            c[k] = s.codePointAt(i);
            i += Character.charCount(c[k]);
        }
        return c;
    }

    private static Item dateTime(String date, String time) throws XPathException {
        String[] d = date.split("(?=Z|[+-]\\d\\d:\\d\\d$)");
        String[] t = time.split("(?=Z|[+-]\\d\\d:\\d\\d$)");
        String zone = d.length > 1 ? d[1] : t.length > 1 ? t[1] : null;
        if (d.length > 1 && t.length > 1 && ZoneOffset.of(d[1]).getTotalSeconds() != ZoneOffset.of(t[1]).getTotalSeconds()) {
            throw new XPathException("Different timezones", "FORG0008");
        }
        LocalDateTime local = LocalDateTime.parse(d[0] + "T" + t[0]);
        return new DateTimeValue(GregorianCalendar.from(local.atZone(zone == null ? ZoneOffset.UTC : ZoneOffset.of(zone))), zone != null);
    }
}
