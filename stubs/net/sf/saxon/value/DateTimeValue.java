// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends CalendarValue implements Comparable<DateTimeValue> {

    private final Instant instant;
    private int tzMinutes;
    private boolean hasTimezone;

    public DateTimeValue(GregorianCalendar calendar, boolean tzSpecified) {
        typeLabel = BuiltInAtomicType.DATE_TIME;
        instant = calendar.toInstant();
        tzMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        hasTimezone = tzSpecified;
    }

    private DateTimeValue(Instant instant) {
        typeLabel = BuiltInAtomicType.DATE_TIME;
        this.instant = instant;
        hasTimezone = true;
    }

    public static DateTimeValue fromJavaInstant(long seconds, int nanos) {
        return new DateTimeValue(Instant.ofEpochSecond(seconds, nanos));
    }

    public void setTimezoneInMinutes(int minutes) {
        tzMinutes = minutes;
        hasTimezone = true;
    }

    public boolean hasTimezone() {
        return hasTimezone;
    }

    public String getStringValue() {
        return instant.atOffset(ZoneOffset.ofTotalSeconds(tzMinutes * 60)).format(
                hasTimezone ? DateTimeFormatter.ISO_OFFSET_DATE_TIME : DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    public int compareTo(DateTimeValue other) {
        return instant.compareTo(other.instant);
    }

    public boolean equals(Object other) {
        return other instanceof DateTimeValue && ((DateTimeValue) other).instant.equals(instant);
    }

    public int hashCode() {
        return instant.hashCode();
    }
}
