package com.welromex.ee.validate;

import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Validates an element against a user-defined simple or complex type: its attributes (through
 * AttributeValidator), its character content, and its child elements against the content model.
 */
public class ElementContentValidator extends AttributeValidator {

    private final StringBuilder text = new StringBuilder();

    /** Create a validator passing events to a receiver */
    public ElementContentValidator(Receiver next) {
        super(next);
    }

    private int getVariety() {
        return getSchemaType() instanceof UserComplexType ? ((UserComplexType) getSchemaType()).getVariety() : 4;
    }

    protected SchemaType startChildElement(NodeName name, Location location) throws XPathException {
        if (getVariety() == 1 || getVariety() == 4) {
            error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed in the "
                    + (getVariety() == 1 ? "empty" : "simple") + " content of " + getContainingElementName(), location);
            childValidator = new SkipValidator(nextReceiver);
            childValidator.setValidationContext(getValidationContext());
            return AnyType.getInstance();
        }
        throw new UnsupportedOperationException("content model matching");
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (getVariety() == 4) {
            text.append(chars);
        } else if (getVariety() != 3 && !Whitespace.trim(chars.toString()).isEmpty()) {
            error("Text is not allowed in the " + (getVariety() == 1 ? "empty" : "element-only") + " content of "
                    + getContainingElementName(), location);
        }
        super.characters(chars, location, properties);
    }

    /** Check simple content against its type and the fixed value, then pass the event on */
    public void endElement() throws XPathException {
        SimpleType content = getSchemaType() instanceof SimpleType ? (SimpleType) getSchemaType()
                : ((UserComplexType) getSchemaType()).getSimpleContentType();
        if (content != null && !nil) {
            ValidationFailure f = content.validateContent(text, getNamespaceResolver(), getConfiguration().getConversionRules());
            String fixed = getDeclaration() == null ? null : getDeclaration().getFixedValue();
            if (f == null && fixed != null && !Whitespace.trim(text.toString()).equals(Whitespace.trim(fixed))) {
                f = new ValidationFailure("The value of " + getContainingElementName() + " must be its fixed value "
                        + Err.wrap(fixed, Err.VALUE));
            }
            if (f != null) {
                f.setSchemaType(getSchemaType());
                reportValidationError(f, true, getContainingElementLocationId());
            }
        }
        nextReceiver.endElement();
    }

    private void error(String message, Location location) throws XPathException {
        ValidationFailure f = new ValidationFailure(message);
        f.setConstraintReference(1, "cvc-complex-type", "2");
        f.setSchemaType(getSchemaType());
        reportValidationError(f, true, location);
    }
}
