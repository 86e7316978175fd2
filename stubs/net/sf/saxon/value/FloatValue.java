// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.value;

public class FloatValue {

    public static String floatToString(float f) {
        return DoubleValue.toString(f, Float.toString(f));
    }
}
