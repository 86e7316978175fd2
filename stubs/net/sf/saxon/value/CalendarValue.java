// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

public abstract class CalendarValue extends AtomicValue {

    public abstract boolean hasTimezone();
}
