// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

public abstract class IntegerValue extends NumericValue {

    public abstract int compareTo(long other);
}
