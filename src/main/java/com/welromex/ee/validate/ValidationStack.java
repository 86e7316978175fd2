package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Keeps the stack of element validators: the top-level element's validator is made from its
 * declaration (or the requested type), each child's by its parent's validator, and the events of an
 * element go to its validator, which passes them on with their type annotations.
 */
public class ValidationStack extends ProxyReceiver {

    private final int validationMode;
    private final SchemaType topLevelType;
    private final Stack<ContentValidator> stack = new Stack<ContentValidator>();
    private ValidationContext validationContext;
    private FingerprintedQName topLevelElement;
    private ContentValidator initialValidator;

    /**
     * Create a stack for a validation mode (1 strict, 2 lax) and required top-level type (or null)
     */
    public ValidationStack(Receiver next, int validationMode, SchemaType topLevelType) {
        super(next);
        this.validationMode = validationMode;
        this.topLevelType = topLevelType;
    }

    /**
     * Set the validation context, to which errors are reported
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Require the top-level element to have this name
     */
    public void setTopLevelElement(FingerprintedQName name) {
        topLevelElement = name;
    }

    /**
     * Set the validator of the top-level element, made by the caller
     */
    public void setInitialValidator(ContentValidator validator) {
        initialValidator = validator;
    }

    /**
     * Pass a child element to its parent's validator; for the top-level element, make its validator
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        // A child's start goes to the parent's validator, which checks it against the parent's
        // content and sets childValidator, so the push must come after that call.
        if (!stack.isEmpty()) {
            stack.peek().startElement(name, type, location, properties);
            stack.push(stack.peek().childValidator);
            return;
        }
        StructuredQName qName = name.getStructuredQName();
        ContentValidator v = initialValidator;
        // A wrong top-level name is reported, but validation still goes on with this element.
        if (topLevelElement != null && !topLevelElement.getStructuredQName().equals(qName)) {
            validationContext.reportValidationError(new ValidationFailure("The top-level element must be "
                    + Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT)), location);
        }
        // A validator set by the caller is used as is. Otherwise one is built from the
        // declaration, and a type recorded from xsi:type takes precedence over topLevelType.
        if (v == null) {
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
            SchemaType xsiType = validationContext.getXSIType();
            v = ContentValidator.makeValidator((ElementDecl) getPipelineConfiguration().getConfiguration()
                            .getElementDeclaration(qName), qName, location, validationContext,
                    xsiType != null ? xsiType : topLevelType, validationMode, getPipelineConfiguration(), nextReceiver, failures);
            // If no validator can be built, the first recorded failure is reported. A
            // SkipValidator still takes the element's place, so the stack stays balanced for
            // endElement.
            if (v == null) {
                validationContext.reportValidationError(failures.get(0), location);
                v = new SkipValidator(nextReceiver);
                v.setValidationContext(validationContext);
            }
        }
        // Only the top-level start goes straight to nextReceiver. Child starts reach it through
        // their parent's validator.
        nextReceiver.startElement(name, v.getAnnotation(), location, properties);
        stack.push(v);
    }

    /**
     * Pass a namespace to the validator of the current element
     */
    public void namespace(NamespaceBinding binding, int properties) throws XPathException {
        // Namespaces, attributes and content start are only valid inside an element; with an empty
        // stack, peek throws EmptyStackException.
        stack.peek().namespace(binding, properties);
    }

    /**
     * Pass an attribute to the validator of the current element
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        stack.peek().attribute(name, type, value, location, properties);
    }

    /**
     * Pass the start of content to the validator of the current element
     */
    public void startContent() throws XPathException {
        stack.peek().startContent();
    }

    /**
     * Pass text to the validator of the current element, or on if outside any element
     */
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Text outside the top-level element passes on unvalidated.
        if (stack.isEmpty()) {
            nextReceiver.characters(chars, location, properties);
        } else {
            stack.peek().characters(chars, location, properties);
        }
    }

    /**
     * End the element; at the end of the top-level element, fail if validation errors were reported
     */
    public void endElement() throws XPathException {
        stack.pop().endElement();
        // An empty stack means the top-level element has ended, so endValidation runs once, after
        // its validator's own endElement.
        if (stack.isEmpty()) {
            validationContext.endValidation();
        }
    }
}
