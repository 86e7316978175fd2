/*
 * Validates each attribute of an element against the attribute uses and attribute wildcard of an
 * attribute group, then passes it on to the next receiver with its type annotation.
 * setAttributeGroup loads the shared state: the declared-use map, the counter map and the found
 * flags. attribute() then sets found flags and the nil flag, and startContent() reads the flags to
 * report missing required attributes and to emit default values. startElement and characters read
 * the nil flag to reject content. processWildcardTerm picks a child validator for an element
 * matched by a wildcard from its processContents mode, and checks type derivation when the schema
 * language version is not 10.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/**
  * Validates the attributes of an element against the declared attribute uses and attribute wildcard,
  * handles xsi:nil, and sets up child validators for elements matching a wildcard term.
  */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Maps an attribute name fingerprint to its attribute use. It stays null unless
     * setAttributeGroup gets a non-null group, and while it is null every attribute goes through
     * the wildcard or not-allowed path.
     */
    private IntHashMap<AttributeUse> declaredAttributes;
    /**
     * Maps a declared attribute's fingerprint to its slot in found; attribute() compares the
     * result with the map's default value before indexing.
     */
    private IntToIntMap attributeCounterMap;
    /**
     * One flag per counter slot, sized from the counter map and set as declared attributes arrive;
     * startContent reads it.
     */
    private boolean[] found;
    private AttributeWildcard attributeWildcard = null;
    /**
     * Counts attributes whose type has xs:ID as its built-in base; startElement resets it to zero.
     */
    private int idAttributes = 0;
    /**
     * Type of the latest attribute that was checked against a declaration;
     * getMostRecentAttributeType returns it.
     */
    SimpleType latestAttributeType = null;

    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * A null group leaves all previously loaded state as it was; a non-null group replaces the
     * wildcard, both maps and the found array together.
     */
    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws MissingComponentException {
        if (attributeGroup != null) {
            attributeWildcard = attributeGroup.getAttributeWildcard(null);
            declaredAttributes = attributeGroup.getDeclaredAttributes();
            attributeCounterMap = attributeGroup.getCounterMap();
            found = new boolean[attributeCounterMap.size()];
        }
    }

    /**
     * Checks one attribute in turn: xsi:nil handling, lookup of a declared use or wildcard match,
     * then type, ID, NOTATION and fixed-value checks, and finally forwards it downstream.
     */
    @Override
    public void attribute(/*@NotNull*/ NodeName attName, /*@NotNull*/ SimpleType typeCode, CharSequence value, Location location, int properties)
    throws XPathException {
        // The fingerprint drives every lookup below: the xsi:nil test, the declared-use map and
        // the counter map.
        int fingerprint = attName.obtainFingerprint(getNamePool());
        // 642: xsi:nil
        if (fingerprint == 642) {
            // With nillability 2 the error is reported, but the value is still examined next, so
            // for example an xsi:nil="true" on such an element reports the error and also sets
            // nil.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, makeAttributeLocation(attName, location));
            }
            // Only whitespace is trimmed, so " 1 " and "true" set nil while "TRUE" or "yes" do
            // not.
            String trimmed = Whitespace.trim(value.toString());
            if (getNillability() != 0 && (trimmed.equals("true") || trimmed.equals("1"))) {
                nil = true;
            }

        }

        // The annotation starts as the incoming type and is replaced by the declared type only
        // once the value has validated.
        SimpleType annotation = typeCode;

        AttributeUse use;
        use = declaredAttributes==null ? null : declaredAttributes.get(fingerprint);

        AttributeDecl decl = null;
        // A prohibited use is handled like an undeclared attribute, so it falls through to the xsi
        // check and the wildcard.
        if (use != null && !use.isProhibited()) {
            decl = use.getTarget();
            // The counter records that this declared attribute was present, so startContent does
            // not treat it as missing or add its default.
            int counter = attributeCounterMap.get(fingerprint);
            if (counter != attributeCounterMap.getDefaultValue()) {
                found[counter] = true;
            }
        } else {
            boolean implicitlyAllowed = false;
            String uri = attName.getURI();
            // the xsi:* attributes are always allowed
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance") &&
                    (fingerprint == 641 || fingerprint == 642 ||
                     fingerprint == 643 || fingerprint == 644)) {
                // These xsi attributes skip both the wildcard and the not-allowed error; their
                // value is not checked here because decl stays null.
                implicitlyAllowed = true;
            }
            if (!implicitlyAllowed) {
                if (attributeWildcard != null) {
                    // The wildcard test is made against the full attribute name, namespace
                    // included.
                    boolean matched = attributeWildcard.getWildcard().matches(
                            attName, false, getConfiguration(), null);
                    if (!matched) {
                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(
                                attName, false, getConfiguration(), null);
                        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                         " is not allowed on " + getContainingElementName() + ". " + reason;
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        ve.setSchemaType(getSchemaType());
                        // A wildcard mismatch is reported but processing carries on. The
                        // processContents lookup below runs only for a name that matched.
                        reportValidationError(ve, false, makeAttributeLocation(attName, location));

                    }
                    // processContents is read even after a mismatch, but the lookup below uses it
                    // only when the name matched.
                    String process = attributeWildcard.getWildcard().getProcessContents();
                    if (matched && !process.equals("skip")) {
                        // Looks up a global attribute declaration by name; under lax a null result
                        // just means the value gets no type check.
                        decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(attName.getStructuredQName());
                        if (decl == null && process.equals("strict")) {
                            String message = "The <xs:anyAttribute> that matches attribute " +
                                    Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                                    " requires strict validation, but no attribute declaration is available";
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            ve.setSchemaType(getSchemaType());
                            reportValidationError(ve, false, makeAttributeLocation(attName, location));
                        }
                    }
                } else {
                    // Builds a hint by scanning the declared uses for one with the same local name
                    // and naming its namespace; the first such use wins, so a stray a:code next to
                    // a declared no-namespace code gets " (it would be allowed in no namespace)".
                    String possibleNamespaceMessage = "";
                    if (declaredAttributes != null) {
                        Iterator<AttributeUse> declaredIter = declaredAttributes.valueIterator();
                        while (declaredIter.hasNext()) {
                            AttributeUse declared = declaredIter.next();
                            if (declared.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                                String ns = declared.getTargetComponentName().getURI();
                                if (ns.isEmpty()) {
                                    possibleNamespaceMessage = " (it would be allowed in no namespace)";
                                } else {
                                    possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ')';
                                }
                                break;
                            }
                        }
                    }
                    String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                             " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, makeAttributeLocation(attName, location));

                }
            }

        }

        // decl comes from either the declared use or, under strict or lax, from the global
        // declaration found for a wildcard match.
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // It is recorded before validation, so it also holds the type of an attribute whose
            // value then fails.
            latestAttributeType = type;

            // 560: xs:ID
            if (type.getBuiltInBaseType().getFingerprint() == 560) {
                // Only the second ID attribute raises the error, and only for XSD version 10; a
                // third one increments the count without reporting again.
                idAttributes++;
                if (idAttributes == 2 && getConfiguration().getXsdVersion() == 10) {
                    String message = "Element has more than one ID attribute";
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }
            // 531: xs:NOTATION
            if (type.getFingerprint() == 531) {
                // This test compares the type's own fingerprint, so a user-defined subtype of
                // xs:NOTATION gets past it.
                String message = "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "enumeration-required-notation", "0");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, false, location);
            }

            // check the value is valid against this type
            ValidationFailure err = type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            // validateContent returns null when the value is valid; the namespace resolver lets
            // QName-valued content resolve its prefixes against the element's scope.
            if (err != null) {
                err.setConstraintReference(2, "cvc-complex-type", "3");
                Location attLocation = makeAttributeLocation(attName, location);
                reportValidationError(err, false, attLocation);
            } else {
                // check that the value matches the fixed value constraint, if any

                if (type instanceof UserAtomicType) {
                    // use the shared instance held by the atomic type
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }

                // The declared type becomes the annotation only in this valid branch; an invalid
                // value keeps the incoming type.
                annotation = type;

                boolean matchesFixed;
                // A value that came through a declared use is tested against the use's fixed
                // constraint, and one that came through a wildcard against the global
                // declaration's own constraint.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }

                if (!matchesFixed) {
                    // The required value is quoted in the message only when it is a single
                    // AtomicValue; otherwise the message ends after "fixed value".
                    AtomicSequence fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                            " does not match the required fixed value " + ((fixed instanceof AtomicValue)
                            ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, makeAttributeLocation(attName, location));
                }
            }

        }

        // When a use exists its inheritable flag decides, even if the declaration's flag differs;
        // the declaration's flag is used only for a wildcard match.
        if ((use != null && use.isInheritable()) || (use == null && decl != null && decl.isInheritable())) {
            getStartTagBuffer().notifyInheritableAttribute(attName, value.toString(), location, properties);
        }

        // The attribute is forwarded after every failure too, so downstream receivers see the
        // whole start tag.
        nextReceiver.attribute(attName, annotation, value, location, properties);
    }

    /**
     * Ties an error location to the containing element and this attribute's name, not just the raw
     * location.
     */
    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    /**
     * Returns null until some attribute has been checked against a declaration; nothing shown here
     * resets it between elements.
     */
    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    @Override
    public void startElement(/*@NotNull*/ NodeName nameCode, /*@NotNull*/ SchemaType typeCode, Location location, int properties)
    throws XPathException {
        // Clears the ID-attribute count that attribute() uses for its "more than one ID attribute"
        // check.
        idAttributes = 0;
        // A child element start while nil is set is an error; the element is still passed to the
        // superclass.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
        super.startElement(nameCode, typeCode, location, properties);
    }

    /**
     * Final, so the required-attribute and default checks below always run before content begins.
     */
    @Override
    public final void startContent() throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        // do final validation of the attribute set, to check that all required attributes are present
        if (declaredAttributes != null) {
            // Each declared use whose found flag is unset is either required, which is an error,
            // or a candidate for a default value.
            IntIterator keyIter = declaredAttributes.keyIterator();
            while (keyIter.hasNext()) {
                int key = keyIter.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getClarkName();
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing";
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, getContainingElementLocationId());
                    } else {
                        // if there is no specified value, write out the default
                        if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                            // A default value is preferred; a fixed value is used only when no
                            // default exists, and a use with neither adds nothing.
                            String value = use.getUnderlyingDefaultValue();
                            if (value == null) {
                                AtomicSequence fixed = use.getUnderlyingFixedValue();
                                value = (fixed == null ? null : fixed.getStringValue());
                            }
                            if (value != null) {
                                // A namespace-sensitive default is checked again here because its
                                // prefixes must resolve in this element's scope, not in the
                                // schema's.
                                if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                    ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(
                                            value, getNamespaceResolver(), getConfiguration().getConversionRules());
                                    if (err != null) {
                                        String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
                                        ValidationFailure ve = new ValidationFailure(message);
                                        ve.setSchemaType(getSchemaType());
                                        reportValidationError(ve, true, getContainingElementLocationId());
                                    }
                                }
                                // Picks the prefix for the default attribute: first an in-scope
                                // non-empty prefix already bound to its namespace, else the
                                // declared prefix, a name-pool suggestion or "ns".
                                NamePool pool = getNamePool();
                                String prefix = null;
                                String uri = use.getTargetComponentName().getURI();
                                if (!uri.isEmpty()) {
                                    NamespaceResolver resolver = getNamespaceResolver();
                                    Iterator<String> iter = resolver.iteratePrefixes();
                                    while (iter.hasNext()) {
                                        String candidate = iter.next();
                                        // The empty prefix is skipped because a default namespace
                                        // never applies to attributes.
                                        if (candidate.length() != 0 && uri.equals(resolver.getURIForPrefix(candidate, false))) {
                                            prefix = candidate;
                                            break;
                                        }
                                    }
                                    // No in-scope prefix maps to the namespace, so a new one is
                                    // chosen and bound with a namespace event before the
                                    // attribute.
                                    if (prefix == null) {
                                        prefix = use.getTargetComponentName().getPrefix();
                                        if (prefix.isEmpty()) {
                                            prefix = pool.suggestPrefixForURI(uri);
                                        }
                                        if (prefix == null) {
                                            prefix = "ns";
                                        }
                                        // Appends '1' until the prefix is unbound or already bound
                                        // to the same namespace; if "ns" is bound elsewhere and
                                        // "ns1" is unbound, the result is "ns1".
                                        while (true) {
                                            String boundUri = getNamespaceResolver().getURIForPrefix(prefix, false);
                                            if (boundUri == null || boundUri.equals(uri)) {
                                                break;
                                            }
                                            prefix += '1';
                                        }
                                        nextReceiver.namespace(new NamespaceBinding(prefix, uri), 0);
                                    }
                                } else {
                                    // An attribute with no namespace takes the empty prefix and
                                    // needs no binding.
                                    prefix = "";
                                }
                                // The name is rebuilt from the map key, which is the fingerprint,
                                // so it matches the declared attribute's name.
                                nextReceiver.attribute(new CodedName(key, prefix, getNamePool()),
                                                    use.getAttributeDeclaration().getSimpleType(),
                                                    value,
                                                    ExplicitLocation.UNKNOWN_LOCATION,
                                                    8);
                            }
                        }

                    }
                }
            }
        }
        // Start of content is forwarded only after every default attribute and namespace above has
        // been written.
        nextReceiver.startContent();
        // Once an element is locally invalid, each pending message goes out as a comment just
        // inside the element.
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
        }
    }

    @Override
    public void characters(
            CharSequence chars, Location locationId, int properties)
            throws XPathException {
        // The nil check runs before forwarding, and the characters are forwarded whether or not it
        // reports an error.
        noCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Used by characters() and open to subclasses, so any text event while nil is set gets the
     * same error.
     */
    protected void noCharactersWhenNil(Location locationId) throws XPathException {
        if (nil) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Handle a wildcard term in a content model, by setting up a subsidiary validator
     * @param wildcard the wildcard term
     * @param elementName the name of the element to be matched
     * @param locationId the location of the element to be matched
     * @return the type annotation for the element validated by this wildcard
     * @throws XPathException if validation fails
     */

    protected SchemaType processWildcardTerm(Wildcard wildcard, NodeName elementName, /*@NotNull*/ Location locationId)
    throws XPathException {
        SchemaType annotation;
        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.getFingerprint();
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();

        // The processContents mode picks one of three branches: strict, lax, or anything else,
        // which is handled as skip.
        String mode = wildcard.getProcessContents();
        // The xsi:type from the validation context lets an element be validated even without a
        // global declaration.
        SchemaType xsiType = getValidationContext().getXSIType();
        if (mode.equals("strict")) {
            // Strict mode requires a global element declaration for this name unless an xsi:type
            // is present.
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType == null) {
                    String message = "No element declaration found for element " +
                            Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                    if (getContainingElement() != null) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    }
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    ve.setSchemaType(getSchemaType());
                    // With neither a declaration nor xsi:type, the error is reported and the
                    // method returns xs:anyType at once, skipping the derivation check below.
                    reportValidationError(ve, true, locationId);
                    return AnyType.getInstance();

                } else {
                    // presumably an xsi:type attribute was found
                    makeChildValidator(null, elementQName, locationId, 0);
                }
            } else {
                // The child validator is built from the declaration; its annotation becomes the
                // element's type annotation.
                makeChildValidator(decl, elementQName, locationId, 0);
            }
            childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
            annotation = childValidator.getAnnotation();

        } else if (mode.equals("lax")) {
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType != null) {
                    // makeValidator adds any problem with the xsi:type to this list instead of
                    // throwing; only the first entry is reported.
                    List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                    childValidator = makeValidator(null, elementQName, locationId, getValidationContext(), xsiType,
                            0, pipe, getUnderlyingReceiver(), failures);
                    if (!failures.isEmpty()) {
                        // report the invalid xsi:type, then skip the element
                        reportValidationError(failures.get(0), true, locationId);
                        // A failed xsi:type makes the element skipped, so its content is not
                        // validated and it is annotated xs:anyType.
                        childValidator = new SkipValidator(getUnderlyingReceiver());
                        annotation = AnyType.getInstance();
                    } else {
                        annotation = childValidator.getAnnotation();
                    }
                } else {
                    // An undeclared element with no xsi:type is validated laxly, and the element
                    // itself is annotated xs:anyType.
                    childValidator = new LaxValidator(getUnderlyingReceiver());
                    childValidator.setContainingElement(elementQName, locationId);
                    childValidator.setValidationContext(getValidationContext());
                    annotation = AnyType.getInstance();
                }
            } else {
                // A declared element is validated as in strict mode.
                makeChildValidator(decl, elementQName, locationId, 0);
                childValidator.setContainingElement(elementQName, locationId);
                annotation = childValidator.getAnnotation();
            }

        } else {
            // skip: the element is annotated as xs:anyType

            annotation = AnyType.getInstance();
            // The skip validator still gets the validation context, though it receives no
            // containing-element name.
            childValidator = new SkipValidator(getUnderlyingReceiver());
            childValidator.setValidationContext(getValidationContext());

        }

        // Check that the governing type of the element is validly derived from the type in the context type

        if (!(childValidator instanceof SkipValidator)) {
            // getSchemaType() is cast to UserComplexType here to read its language version and its
            // context-determined types.
            UserComplexType containingType = (UserComplexType)getSchemaType();
            if (containingType.getLanguageVersion() != 10) {
                // The check runs only when the content model gives a context-determined type for
                // this name and the child validator has a governing type.
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        // A failed derivation throws SchemaException, whose message is added to a
                        // cvc-complex-type validation error.
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() + ") of the " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the context-determined type of the " +
                                "element particle named " + elementName.getDisplayName() +
                                " within the content model of type " + containingType.getDescription() + ". " + err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }

        // The annotation returned here is the one set by whichever branch above was taken.
        return annotation;

    }

}
