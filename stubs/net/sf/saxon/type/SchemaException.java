// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;

public class SchemaException extends XPathException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, Location locator) {
        super(message);
        setLocator(locator);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }
}
