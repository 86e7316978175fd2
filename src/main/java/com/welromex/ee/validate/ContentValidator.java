package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validates one element in the validation pipeline, passing its events on to the next receiver
 * with the type annotations found. It creates the validator of each child element, reports
 * errors through the validation context, and tracks xsi:nil.
 */
public abstract class ContentValidator extends ProxyReceiver {

    protected boolean nil = false;
    /**
     * This is set by a local error and stays set for the rest of the element.
     */
    protected boolean locallyInvalid = false;
    protected List<String> pendingMessages;
    protected ContentValidator childValidator;
    private ValidationContext validationContext;
    private StructuredQName containingElement;
    private Location containingElementLocation;
    private SchemaType schemaType;
    private ElementDecl declaration;
    /**
     * 0 means no declaration, 1 nillable and 2 not nillable. It is set only by makeValidator.
     */
    private int nillability = 0;

    /**
     * Create a validator passing events to a receiver
     */
    public ContentValidator(Receiver next) {
        super(next);
        // Sharing the next receiver's pipeline lets configuration lookups work from construction
        // on.
        setPipelineConfiguration(next.getPipelineConfiguration());
    }

    /**
     * Get the enterprise configuration of the pipeline
     */
    public EnterpriseConfiguration getConfiguration() {
        // The pipeline must run under an EnterpriseConfiguration, or this cast fails.
        return (EnterpriseConfiguration) getPipelineConfiguration().getConfiguration();
    }

    /**
     * Get the name pool of the configuration
     */
    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the nillability: 0 if xsi:nil is not considered, 1 if the element is nillable, 2 if not
     */
    public int getNillability() {
        return nillability;
    }

    /**
     * Get the governing type of the element
     */
    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Set the governing type of the element
     */
    public void setSchemaType(SchemaType type) {
        schemaType = type;
    }

    /**
     * Get the element declaration, or null if the element is validated against a type only
     */
    public ElementDecl getDeclaration() {
        return declaration;
    }

    /**
     * Get the type annotation given to the element
     */
    public SchemaType getAnnotation() {
        // The annotation is the governing type itself, so it reflects any replacing type given by
        // xsi:type.
        return schemaType;
    }

    /**
     * Report a validation error; local if it makes this element itself invalid
     */
    public void reportValidationError(ValidationFailure failure, boolean local, Location location) throws XPathException {
        // Only a local error marks this element invalid, but every error is reported.
        if (local) {
            locallyInvalid = true;
        }
        validationContext.reportValidationError(failure, location);
    }

    /**
     * Get the name of the element, for messages
     */
    public String getContainingElementName() {
        // A null name stands for validation at the document level.
        return containingElement == null ? "the document node" : "element " + Err.wrap(containingElement.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Get the name of the element, or null
     */
    public StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Set the name and location of the element being validated
     */
    public void setContainingElement(StructuredQName name, Location location) {
        containingElement = name;
        containingElementLocation = location;
    }

    /**
     * Get the location of the element being validated
     */
    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the resolver of the namespace prefixes in scope on the element
     */
    public NamespaceResolver getNamespaceResolver() {
        // Prefixes are resolved by the start tag buffer, so this returns the same object as
        // getStartTagBuffer.
        return validationContext.getStartTagBuffer();
    }

    /**
     * Get the start tag buffer at the head of the pipeline
     */
    public StartTagBufferEE getStartTagBuffer() {
        return validationContext.getStartTagBuffer();
    }

    /**
     * Get the validation context, to which errors are reported
     */
    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set the validation context, to which errors are reported
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Get the receiver to which events are passed
     */
    public Receiver getUnderlyingReceiver() {
        return nextReceiver;
    }

    /**
     * Make the child validator from a declaration and the xsi:type in force; on failure report it and skip the child
     */
    public void makeChildValidator(ElementDecl decl, StructuredQName name, Location location, int mode) throws XPathException {
        List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
        // The xsi:type held by the validation context for the element being started replaces the
        // declared type.
        childValidator = makeValidator(decl, name, location, validationContext, validationContext.getXSIType(), mode,
                getPipelineConfiguration(), nextReceiver, failures);
        if (!failures.isEmpty()) {
            // Only the first failure is reported. The child then gets a SkipValidator, so
            // validation carries on after it.
            reportValidationError(failures.get(0), true, location);
            childValidator = new SkipValidator(nextReceiver);
            childValidator.setValidationContext(validationContext);
        }
    }

    /**
     * Make the validator of an element from its declaration (or null) and a type replacing the declared
     * one (xsi:type or the requested type, or null); in mode 2 (lax) an undeclared element is validated
     * laxly. Returns null, with the reason added to failures, if no validator can be made.
     */
    public static ContentValidator makeValidator(ElementDecl decl, StructuredQName name, Location location,
                                                 ValidationContext context, SchemaType type, int mode,
                                                 PipelineConfiguration pipe, Receiver next, List<ValidationFailure> failures) {
        EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
        try {
            SchemaType declared = decl == null ? null : decl.getType();
            // A replacing type must derive from the declared type, within the block set when the
            // declared type is a user complex type; other declared types block nothing (0). A
            // violation throws SchemaException, reported below.
            if (type != null && declared != null) {
                config.checkTypeDerivationIsOK(type, declared, declared instanceof UserComplexType
                        ? ((UserComplexType) declared).getBlock() : 0);
            }
            // The replacing type wins. With neither a replacing nor a declared type, the element
            // is undeclared.
            SchemaType governing = type != null ? type : declared;
            ContentValidator v;
            if (governing == null) {
                // Only lax mode (2) accepts an undeclared element.
                if (mode != 2) {
                    failures.add(new ValidationFailure("No declaration found for element "
                            + Err.wrap(name.getDisplayName(), Err.ELEMENT)));
                    return null;
                }
                v = new LaxValidator(next);
            } else if (decl != null && decl.isAbstract()) {
                failures.add(new ValidationFailure("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT)
                        + " is declared abstract"));
                return null;
            } else {
                // A null result already has its reason in failures.
                v = makeValidatorForType(decl, governing, pipe, next, failures);
                if (v == null) {
                    return null;
                }
            }
            // These are set on every validator made here, lax ones included, before it is
            // returned.
            v.declaration = decl;
            // For example, a nillable declaration gives 1, a non-nillable one 2, and no
            // declaration 0.
            v.nillability = decl == null ? 0 : decl.isNillable() ? 1 : 2;
            v.setContainingElement(name, location);
            v.setValidationContext(context);
            return v;
        } catch (SchemaException e) {
            failures.add(new ValidationFailure("The type given by xsi:type for element "
                    + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed here. " + e.getMessage()));
            return null;
        }
    }

    /**
     * Make the validator for a governing type; null, with the reason in failures, if it cannot be used
     */
    public static ContentValidator makeValidatorForType(ElementDecl decl, SchemaType type, PipelineConfiguration pipe,
                                                        Receiver next, List<ValidationFailure> failures) {
        // This is an identity test, so only the anyType instance itself gets lax validation, with
        // its annotation kept.
        if (type == AnyType.getInstance()) {
            LaxValidator v = new LaxValidator(next);
            v.setSchemaType(type);
            return v;
        }
        // An abstract type cannot govern an element; a concrete derived type must be given
        // instead.
        if (type instanceof UserComplexType && ((UserComplexType) type).isAbstract()) {
            failures.add(new ValidationFailure("Type " + type.getDescription() + " is abstract"));
            return null;
        }
        ElementContentValidator v = new ElementContentValidator(next);
        v.setPipelineConfiguration(pipe);
        v.setSchemaType(type);
        try {
            // A user complex type supplies its attribute declarations. A simple type needs none.
            // Any other complex type is refused as built-in.
            if (type instanceof UserComplexType) {
                v.setAttributeGroup(((UserComplexType) type).getAttributeGroup());
            } else if (type instanceof ComplexType) {
                failures.add(new ValidationFailure("Cannot validate against the built-in type " + type.getDescription()));
                return null;
            }
        } catch (SchemaException e) {
            failures.add(new ValidationFailure(e.getMessage()));
            return null;
        }
        return v;
    }

    /**
     * Start a child element: make its validator, then pass the event on with its type annotation
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) throws XPathException {
        // The name gets its fingerprint from this configuration's pool before the child's
        // validator or the next receiver sees it.
        name.obtainFingerprint(getNamePool());
        // The annotation passed on is the one that startChildElement finds, not the type received
        // here.
        nextReceiver.startElement(name, startChildElement(name, location), location, properties);
    }

    /**
     * Set the validator of a child element as the child validator; return the child's type annotation
     */
    protected abstract SchemaType startChildElement(NodeName name, Location location) throws XPathException;
}
