// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

public class QuitParsingException extends XPathException {

    public QuitParsingException() {
        super("Parsing stopped early");
    }
}
