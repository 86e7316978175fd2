// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.BitSet;
import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class XMLIndenter extends ProxyReceiver {

    private int level = 0;
    private boolean afterEndTag = false;
    private boolean started = false;
    private final BitSet mixed = new BitSet();

    public XMLIndenter(Receiver next) {
        super(next);
    }

    /**
     * The properties are ignored, so the indent is always three spaces and no element is
     * double-spaced or exempt, whereas Saxon reads indent-spaces, suppress-indentation and
     * double-space from them.
     */
    public void setOutputProperties(Properties props) {
    }

    protected int getIndentation() {
        return 3;
    }

    protected boolean isDoubleSpaced(NodeName name) {
        return false;
    }

    protected boolean isInline(NodeName name) {
        return false;
    }

    private void indent(boolean doubleSpace) throws XPathException {
        nextReceiver.characters((doubleSpace ? "\n\n" : "\n") + " ".repeat(level * getIndentation()), null, 0);
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        if (isInline(name)) {
            mixed.set(level);
        }
        if (started && !mixed.get(level)) {
            indent(isDoubleSpaced(name));
        }
        nextReceiver.startElement(name, type, location, properties);
        started = true;
        afterEndTag = false;
        mixed.clear(++level);
    }

    public void endElement() throws XPathException {
        boolean indent = afterEndTag && !mixed.get(level);
        level--;
        if (indent) {
            indent(false);
        }
        nextReceiver.endElement();
        afterEndTag = true;
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        mixed.set(level);
        nextReceiver.characters(chars, location, properties);
    }
}
