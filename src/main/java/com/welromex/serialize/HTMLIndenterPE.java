package com.welromex.serialize;

import java.util.Properties;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.HTMLIndenter;

/**
 * This class adds new-lines and indentation changes to an HTML document.
 * This is a filter for the emitter that adds the HTML output. This class
 * allows the indentation and line length to be set from the Saxon
 * indent-spaces and line-length serialization properties.
 */

public class HTMLIndenterPE extends HTMLIndenter {

    private int indentSpaces = 3;     // default value
    private int lineLength = 80;      // default value

    /**
     * Create an indenter for HTML or XHTML output.
     *
     * @param next         the object that handles the lexical events produced by
     *                     the indenter
     * @param method "html" or "xhtml"
     */

    public HTMLIndenterPE(Receiver next, String method) {
        super(next, method);
    }

    /**
     * A missing or non-integer value resets the field to its default, 3 spaces or 80 characters.
     * The value is not trimmed, so " 4" counts as non-numeric and gives 3. Negative numbers are
     * stored as given.
     */
    public void setOutputProperties(Properties props) {
        String s = props.getProperty("{http://saxon.sf.net/}indent-spaces");
        if (s ==  null) {
            indentSpaces = 3;
        } else {
            try {
                indentSpaces = Integer.parseInt(s);
            } catch (NumberFormatException err) {
                indentSpaces = 3;
            }
        }
        s = props.getProperty("{http://saxon.sf.net/}line-length");
        if (s ==  null) {
            lineLength = 80;
        } else {
            try {
                lineLength = Integer.parseInt(s);
            } catch (NumberFormatException err) {
                lineLength = 80;
            }
        }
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
