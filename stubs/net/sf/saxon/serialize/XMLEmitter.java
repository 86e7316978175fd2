// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class XMLEmitter extends Emitter {

    protected CharacterReferenceGenerator characterReferenceGenerator = HexCharacterReferenceGenerator.THE_INSTANCE;
    protected boolean escapeNonAscii = false;
    private boolean openStartTag = false;
    private final Deque<String> elementNames = new ArrayDeque<String>();
    private final List<String[]> bindings = new ArrayList<String[]>();
    private final Deque<Integer> bindingMarks = new ArrayDeque<Integer>();
    private final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
    private CharsetEncoder encoder;

    public void setCharacterReferenceGenerator(CharacterReferenceGenerator generator) {
        characterReferenceGenerator = generator;
    }

    public void setEscapeNonAscii(boolean escape) {
        escapeNonAscii = escape;
    }

    protected void writeDeclaration() throws XPathException {
        if (!"yes".equals(outputProperties.getProperty(OutputKeys.OMIT_XML_DECLARATION))) {
            // The version is fixed at 1.0 and standalone is never written, whereas Saxon takes
            // both from the output properties.
            write("<?xml version=\"1.0\" encoding=\"" + getCharset().name() + "\"?>");
        }
    }

    private void start() throws XPathException {
        if (encoder == null) {
            encoder = getCharset().newEncoder();
            writeDeclaration();
        }
        if (openStartTag) {
            write(">");
            openStartTag = false;
        }
    }

    public void startDocument(int properties) throws XPathException {
        start();
    }

    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        start();
        String display = name.getDisplayName();
        // Names are written without an encoding check, whereas Saxon raises SERE0008 for a
        // character in a name that the encoding cannot represent.
        write("<" + display);
        elementNames.push(display);
        bindingMarks.push(bindings.size());
        declare(name.getPrefix(), name.getURI());
    }

    public void namespace(NamespaceBinding binding, int properties) throws XPathException {
        declare(binding.getPrefix(), binding.getURI());
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        attributes.add(new AttributeInfo(name, type, value, location, properties));
    }

    public void startContent() throws XPathException {
        for (AttributeInfo att : attributes) {
            if (!att.getNodeName().getPrefix().isEmpty()) {
                declare(att.getNodeName().getPrefix(), att.getNodeName().getURI());
            }
        }
        for (AttributeInfo att : attributes) {
            write(" " + att.getNodeName().getDisplayName() + "=\"");
            writeEscaped(att.getValue(), true);
            write("\"");
        }
        attributes.clear();
        openStartTag = true;
    }

    private void declare(String prefix, String uri) throws XPathException {
        if (prefix.equals("xml")) {
            return;
        }
        String inScope = "";
        for (int i = bindings.size() - 1; i >= 0; i--) {
            if (bindings.get(i)[0].equals(prefix)) {
                inScope = bindings.get(i)[1];
                break;
            }
        }
        if (!inScope.equals(uri)) {
            bindings.add(new String[]{prefix, uri});
            write((prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix) + "=\"");
            writeEscaped(uri, true);
            write("\"");
        }
    }

    protected String emptyElementEnd(String display) {
        return "/>";
    }

    public void endElement() throws XPathException {
        String display = elementNames.pop();
        if (openStartTag) {
            write(emptyElementEnd(display));
            openStartTag = false;
        } else {
            write("</" + display + ">");
        }
        bindings.subList(bindingMarks.pop(), bindings.size()).clear();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        start();
        writeEscaped(chars, false);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        start();
        write("<!--" + content + "-->");
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        start();
        write("<?" + target + (data.length() == 0 ? "" : " " + data) + "?>");
    }

    protected void writeEscaped(CharSequence chars, boolean inAttribute) throws XPathException {
        StringWriter out = new StringWriter();
        try {
            for (int i = 0; i < chars.length(); ) {
                int c = Character.codePointAt(chars, i);
                String s = new String(Character.toChars(c));
                i += s.length();
                if (c == '<') {
                    out.write("&lt;");
                } else if (c == '>') {
                    out.write("&gt;");
                } else if (c == '&') {
                    out.write("&amp;");
                } else if (c == '"' && inAttribute) {
                    out.write("&quot;");
                } else if (c > 127 && (escapeNonAscii || !encoder.canEncode(s))) {
                    characterReferenceGenerator.outputCharacterReference(c, out);
                } else {
                    out.write(s);
                }
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
        write(out.toString());
    }
}
