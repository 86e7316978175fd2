// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeName;

public class HTMLIndenter extends XMLIndenter {

    private static final List<String> INLINE = Arrays.asList("a", "abbr", "b", "bdo", "big", "br", "button", "cite",
            "code", "dfn", "em", "i", "img", "input", "kbd", "label", "q", "samp", "select", "small", "span",
            "strong", "sub", "sup", "textarea", "tt", "var");

    private final String method;

    public HTMLIndenter(Receiver next, String method) {
        super(next);
        this.method = method;
    }

    protected boolean isInline(NodeName name) {
        return INLINE.contains(method.equals("html") ? name.getLocalPart().toLowerCase() : name.getLocalPart());
    }
}
