// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    private final ValidationFailure failure;

    public ValidationException(ValidationFailure failure) {
        super(failure.getMessage(), failure.getErrorCode());
        this.failure = failure;
        setLocator(failure.getLocator());
    }

    public ValidationFailure getValidationFailure() {
        return failure;
    }
}
