package com.welromex.serialize;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;
import net.sf.saxon.value.Whitespace;

/**
 * XML indenter that allows the indentation, the line length and the double-spaced
 * elements to be specified as serialization properties
 */

public class XMLIndenterPE extends XMLIndenter {

    private int indentSpaces = 3;     // default value
    private int lineLength = 80;      // default value
    private Set<NodeName> doubleSpacedElements = null;

    /**
     * Create an indenter for XML output.
     *
     * @param next  the object that handles the lexical events produced by
     *              the indenter
     */

    public XMLIndenterPE(XMLEmitter next) {
        super(next);
    }

    public void setOutputProperties(Properties props) {
        // The superclass settings are applied first, and the fields below are then set from the
        // Saxon properties.
        super.setOutputProperties(props);
        String s = props.getProperty("{http://saxon.sf.net/}indent-spaces");
        if (s ==  null) {
            indentSpaces = 3;
        } else {
            try {
                // The value is trimmed before parsing, so " 4" gives 4. A missing or non-integer
                // value gives 3.
                indentSpaces = Integer.parseInt(Whitespace.trim(s));
            } catch (NumberFormatException err) {
                indentSpaces = 3;
            }
        }
        s = props.getProperty("{http://saxon.sf.net/}line-length");
        // If the property is absent, the current value is kept, which is 80 on a new instance. A
        // non-integer value resets it to 80.
        if (s !=  null) {
            try {
                lineLength = Integer.parseInt(Whitespace.trim(s));
            } catch (NumberFormatException err) {
                lineLength = 80;
            }
        }

        s = props.getProperty("{http://saxon.sf.net/}double-space");
        if (s != null) {
            doubleSpacedElements = new HashSet<>(8);
            StringTokenizer st = new StringTokenizer(s, " \t\r\n");
            while (st.hasMoreTokens()) {
                doubleSpacedElements.add(FingerprintedQName.fromClarkName(st.nextToken()));
            }
        }
    }

    /**
     * A null set means the property was never supplied, so no element is double-spaced.
     */
    protected boolean isDoubleSpaced(NodeName name) {
        return doubleSpacedElements != null && doubleSpacedElements.contains(name);
    }

    /**
     * Get the indentation required
     *
     * @return the indentation required, in spaces (the default is 3)
     */

    protected int getIndentation() {
        return indentSpaces;
    }

    /**
     * Get the maximum line length required
     *
     * @return the line length required, in characters (the default is 80)
     */

    protected int getLineLength() {
        return lineLength;
    }

}
