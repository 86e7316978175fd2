package com.welromex.ee.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * The state of one validation episode: the conversion rules, parameters and xsi:type in force,
 * the stages that share it, and the reporting of validation errors to an invalidity handler,
 * with an error code for the host language and a limit on the number of errors.
 */
public class ValidationContext extends ConversionRules {

    private Location initiatingLocation;
    /**
     * The default of Integer.MAX_VALUE means validation does not stop early.
     */
    private int errorLimit = Integer.MAX_VALUE;
    private int errorCount = 0;
    private Controller controller;
    private ValidationParams validationParams;
    private InvalidityHandler invalidityHandler;
    private ConstraintChecker constraintChecker;
    private String errorCode;
    private StartTagBufferEE startTagBuffer;
    private SchemaType xsiType;

    /**
     * Create a validation context using the conversion rules of the configuration (these carry
     * no settings of their own, so there is nothing to copy)
     */
    public ValidationContext(ConversionRules rules) {
    }

    /**
     * Set the location of the instruction that started validation
     */
    public void setInitiatingLocation(Location location) {
        initiatingLocation = location;
    }

    /**
     * Set the number of errors after which validation stops
     */
    public void setErrorLimit(int limit) {
        errorLimit = limit;
    }

    /**
     * Set the controller of the transformation or query, if any
     */
    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Set the values of the schema parameters
     */
    public void setValidationParams(ValidationParams params) {
        validationParams = params;
    }

    /**
     * Ask whether schema parameters are supplied
     */
    public boolean hasValidationParams() {
        return validationParams != null;
    }

    /**
     * Set the handler that receives validation errors
     */
    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    /**
     * Set the checker of identity constraints
     */
    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Set the error code given to validation errors (null for none)
     */
    public void setErrorCode(String code) {
        errorCode = code;
    }

    /**
     * Set the start tag buffer at the head of the pipeline
     */
    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    /**
     * Get the start tag buffer, which also resolves the namespace prefixes in scope
     */
    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Set the type named by xsi:type on the element being started, or null
     */
    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Get the type named by xsi:type on the element being started, or null
     */
    public SchemaType getXSIType() {
        return xsiType;
    }

    /**
     * Start the validation of a document or element
     */
    public void startValidation(String systemId) {
        // The count restarts for each episode, so endValidation reports only this episode's
        // errors.
        errorCount = 0;
        try {
            invalidityHandler.startReporting(systemId);
        } catch (XPathException e) {
            // startValidation declares no checked exception, so a handler failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Report a validation error to the invalidity handler
     * @throws ValidationException when the error limit is reached
     */
    public void reportValidationError(ValidationFailure failure, Location location) throws XPathException {
        // An error with no location of its own is placed at the instruction that started
        // validation.
        failure.setLocator(location == null ? initiatingLocation : location);
        if (failure.getErrorCode() == null) {
            // An error code already set on the failure is kept.
            failure.setErrorCode(errorCode);
        }
        invalidityHandler.reportInvalidity(failure);
        // The count includes this error. With a limit of 3, three errors reach the handler, and
        // the third one throws. The stop message itself is not sent to the handler.
        if (++errorCount >= errorLimit) {
            ValidationFailure stop = new ValidationFailure("Validation stopped after " + errorCount + " error(s)");
            stop.setErrorCode(errorCode);
            throw stop.makeException();
        }
    }

    /**
     * End the validation: if errors were reported, fail
     * @throws ValidationException if the document or element is invalid
     */
    public void endValidation() throws XPathException {
        // The handler is told that reporting has ended before any failure is thrown.
        invalidityHandler.endReporting();
        if (errorCount > 0) {
            ValidationFailure f = new ValidationFailure("The document is invalid: " + errorCount + " validation error(s)");
            f.setErrorCode(errorCode);
            f.setLocator(initiatingLocation);
            throw f.makeException();
        }
    }
}
