// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trace;

import java.util.ArrayDeque;
import net.sf.saxon.expr.Expression;

public class ExpressionPresenter {

    private final StringBuilder out = new StringBuilder();
    private final ArrayDeque<String> open = new ArrayDeque<String>();
    private boolean tagOpen;
    private String childRole;

    public void startElement(String name, Expression expr) {
        if (tagOpen) {
            out.append('>');
        }
        out.append('<').append(name);
        open.push(name);
        tagOpen = true;
        if (childRole != null) {
            String role = childRole;
            childRole = null;
            emitAttribute("role", role);
        }
    }

    public void emitAttribute(String name, String value) {
        out.append(' ').append(name).append("=\"")
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
    }

    public void setChildRole(String role) {
        childRole = role;
    }

    public void endElement() {
        String name = open.pop();
        out.append(tagOpen ? "/>" : "</" + name + ">");
        tagOpen = false;
    }
}
