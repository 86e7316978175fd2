// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.parser;

public class ExplicitLocation implements Location {

    public static final ExplicitLocation UNKNOWN_LOCATION = new ExplicitLocation(null, -1, -1);

    private final String systemId;
    private final int lineNumber;
    private final int columnNumber;

    public ExplicitLocation(String systemId, int lineNumber, int columnNumber) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
