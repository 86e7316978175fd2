// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.util.BitSet;
import java.util.List;
import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public class XMLIndenter extends ProxyReceiver {

    private int level = 0;
    private boolean afterEndTag = false;
    private boolean started = false;
    private final BitSet mixed = new BitSet();

    public XMLIndenter(Receiver next) {
        super(next);
    }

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
        nextReceiver.characters((doubleSpace ? "\n\n" : "\n") + " ".repeat(level * getIndentation()));
    }

    public void startElement(NodeName name, List<AttributeInfo> attributes) throws XPathException {
        if (isInline(name)) {
            mixed.set(level);
        }
        if (started && !mixed.get(level)) {
            indent(isDoubleSpaced(name));
        }
        nextReceiver.startElement(name, attributes);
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

    public void characters(CharSequence chars) throws XPathException {
        mixed.set(level);
        nextReceiver.characters(chars);
    }
}
