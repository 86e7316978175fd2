// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.value.AtomicValue;

public class ValidationFailure implements ConversionResult {

    private final String message;
    private String errorCode;
    private Location locator;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * This stub discards the schema type and, below, the constraint reference, both of which
     * Saxon's ValidationFailure keeps.
     */
    public void setSchemaType(SchemaType type) {
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
    }

    public void setLocator(Location locator) {
        this.locator = locator;
    }

    public Location getLocator() {
        return locator;
    }

    public ValidationException makeException() {
        return new ValidationException(this);
    }

    public AtomicValue asAtomic() throws ValidationException {
        ValidationException e = makeException();
        e.setErrorCode(errorCode == null ? "FORG0001" : errorCode);
        throw e;
    }

    public String toString() {
        return "ValidationFailure: " + message;
    }
}
