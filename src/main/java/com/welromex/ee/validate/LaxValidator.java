package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Lax validation of an element with no declaration: its children and attributes that have global
 * declarations (or an xsi:type) are validated, the others pass on as xs:anyType and xs:untypedAtomic
 */
public class LaxValidator extends ContentValidator {

    /**
     * Create a validator passing events to a receiver
     */
    public LaxValidator(Receiver next) {
        super(next);
        // Elements with no declaration are annotated xs:anyType.
        setSchemaType(AnyType.getInstance());
    }

    /**
     * Validate a child that has a global declaration or an xsi:type; validate any other child laxly as xs:anyType
     */
    protected SchemaType startChildElement(NodeName name, Location location) throws XPathException {
        ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(name.getStructuredQName());
        // The declaration may be null when only an xsi:type is present; the child validator then
        // works from that type.
        if (decl != null || getValidationContext().getXSIType() != null) {
            makeChildValidator(decl, name.getStructuredQName(), location, 2);
            return childValidator.getAnnotation();
        }
        // A new lax validator is made for each undeclared child, so each one records its own
        // containing element for messages.
        childValidator = new LaxValidator(nextReceiver);
        childValidator.setValidationContext(getValidationContext());
        childValidator.setContainingElement(name.getStructuredQName(), location);
        return AnyType.getInstance();
    }

    /**
     * Validate an attribute that has a global declaration; annotate the others as xs:untypedAtomic
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        // The supplied type is ignored; only a global declaration gives a typed annotation.
        AttributeDecl decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(name.getStructuredQName());
        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;
        if (decl != null) {
            ValidationFailure f = decl.getSimpleType().validateContent(value, getNamespaceResolver(),
                    getConfiguration().getConversionRules());
            if (f == null) {
                annotation = decl.getSimpleType();
            } else {
                // An invalid value is reported, then passed on as xs:untypedAtomic instead of
                // being dropped.
                reportValidationError(f, false, location);
            }
        }
        nextReceiver.attribute(name, annotation, value, location, properties);
    }
}
