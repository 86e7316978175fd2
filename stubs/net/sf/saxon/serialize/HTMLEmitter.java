// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.Arrays;
import java.util.List;

public abstract class HTMLEmitter extends XMLEmitter {

    private static final List<String> EMPTY_ELEMENTS = Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "wbr");

    protected void writeDeclaration() {
    }

    protected String emptyElementEnd(String display) {
        return EMPTY_ELEMENTS.contains(display.toLowerCase()) ? ">" : "></" + display + ">";
    }
}
