/*
 * Returns the current date and time typed as xs:dateTimeStamp. On first use it looks up
 * java.time.Instant by reflection and caches the class in instance fields. It then builds the
 * value from epoch seconds and nanoseconds and applies the context's implicit timezone. If the
 * class cannot be loaded or a reflective call fails, instantAvailable becomes false and every
 * later call on this instance uses GregorianCalendar instead.
 */
package com.welromex.functions.extfn;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.DateTimeValue;

/**
 * This implements the saxon:timestamp() extension function:
 * it returns a dateTime value representing the server time
 */
public class TimestampFn extends SystemFunction {

    /**
     * This cached state belongs to the function instance. Once instantAvailable is false it is
     * never set back to true.
     */
    boolean instantAvailable = true;
    Class instant = null;

    /**
     * Evaluate expression
     *
     * @param context        the dynamic evaluation context
     * @param arguments      the actual arguments to be supplied
     * @return the result of the function
     */

    public Sequence call(XPathContext context, Sequence[] arguments) {

        if (instantAvailable) {
            if (instant == null) {
                try {
                    // getClass reports a class that cannot be loaded as an XPathException, which
                    // switches off the reflective path.
                    instant = context.getConfiguration().getClass("java.time.Instant", false, null);
                } catch (XPathException e) {
                    instant = null;
                    instantAvailable = false;
                }
            }
            if (instant != null) {
                try {
                    Method nowMethod = instant.getMethod("now");
                    // "now" is static, so the class object passed as the target plays no part in
                    // the call.
                    Object now = nowMethod.invoke(instant);
                    Method epochSecondMethod = instant.getMethod("getEpochSecond");
                    long sec = (Long) epochSecondMethod.invoke(now);
                    Method nanoMethod = instant.getMethod("getNano");
                    int nano = (Integer) nanoMethod.invoke(now);
                    DateTimeValue val = DateTimeValue.fromJavaInstant(sec, nano);
                    // The implicit timezone is given in minutes, for example 60 for one hour ahead
                    // of UTC.
                    val.setTimezoneInMinutes(context.getImplicitTimezone());
                    val.setTypeLabel(BuiltInAtomicType.DATE_TIME_STAMP);
                    return val;
                } catch (Exception e) {
                    // fall through
                    instant = null;
                    // Any reflection failure permanently disables this path and falls through to
                    // the calendar-based value below.
                    instantAvailable = false;
                }
            }
        }

        // GregorianCalendar gives the current time in the JVM default time zone and is used when
        // Instant is unavailable.
        DateTimeValue val = new DateTimeValue(new GregorianCalendar(), true);
        val.setTypeLabel(BuiltInAtomicType.DATE_TIME_STAMP);
        return val;
    }
}
