package com.welromex.ee.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A user-defined SchemaType (complex or simple)
 */

public abstract class UserDefinedType extends SchemaStructure implements UserSchemaComponent, SchemaType {

    /**
     * Bit-significant, using the derivation codes: restriction 1, extension 2, union 4, list 8.
     */
    protected int finalProhibitions = 0;
    private TypeReference baseTypeReference;
    private StructuredQName containingDeclarationName;
    private boolean containingDeclarationIsElement = true;
    /**
     * Defaults to restriction until setDerivationMethodName or setDerivationMethod changes it.
     */
    private int derivation = 1; // restriction
    /**
     * -1 means no name has been set, and isAnonymousType() then reports true.
     */
    private int fingerprint = -1;
    private StructuredQName qName = null;
    /**
     * Created lazily by registerExtensionType, so it stays null until the first extension is
     * registered.
     */
    protected Set<UserComplexType> extendedTypes; // types known to extend this type

    /**
     * Get the local name of the type
     *
     * @return the local name
     */

    public String getName() {
        // Requires a name to have been set. With a null QName this throws NullPointerException.
        return getStructuredQName().getLocalPart();
    }

    /**
     * Get the target namespace of this type
     */

    public String getTargetNamespace() {
        return getStructuredQName().getURI();
    }

    /**
     * Is this an external type?
     *
     * @return false for this kind of type
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the fingerprint of the name of this type
     *
     * @return the fingerprint, or -1 if none has been set
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the name of the type as a StructuredQName
     * @return the name of the type, or null if it has not been set
     */

    public StructuredQName getStructuredQName() {
        return qName;
    }

    /**
     * Get the type name in EQName format, that is Q{uri}local
     *
     * @return null, always, for this kind of type
     */

    public String getEQName() {
        return null;
    }

    /**
     * Test whether this schema component is anonymous
     * @return true if this type is anonymous
     */

    public boolean isAnonymousType() {
        // The fingerprint test comes first, so a type with no name never reaches
        // getTargetNamespace(), which would dereference a null QName.
        return fingerprint == -1 || getTargetNamespace().equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Set the name of the type
     *
     * @param name        the structured QName
     * @param fingerprint a fingerprint for the name
     */

    public void setTypeName(StructuredQName name, int fingerprint) {
        this.qName = name;
        this.fingerprint = fingerprint;
    }

    /**
     * Get the base type reference of this type
     * @return the unresolved (compiled) representation of the base type reference
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type
     * @return the fingerprint of the type from which this type is derived,
     * or -1 if there is no base type reference
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getTargetFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the display name of the type (for diagnostics and tracing)
     *
     * @return the type name, as a lexical QName
     */

    public String getDisplayName() {
        return getStructuredQName().getDisplayName();
    }

    /**
     * Test whether it is a complex type
     *
     * @return true if this is a complex type
     */

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Get the {prohibited substitutions} values
     * @return 0, always, for this kind of type
     */

    public int getBlock() {
        return 0;
    }

    /**
     * Get the namepool used for the type names in this schema
     *
     * @return the namepool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type, that is, the type from which this type is derived
     *
     * @return the base type; xs:anySimpleType or xs:anyType if no base type is set
     */

    public SchemaType getBaseType() {
        // With no reference set, the base defaults to the root type of the matching kind.
        if (baseTypeReference==null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        try {
            return baseTypeReference.getTarget();
        } catch (MissingComponentException e) {
            // An unresolved reference is turned into an unchecked exception, so callers of
            // getBaseType() need not declare MissingComponentException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Establish the base type of this type
     * @param baseType the base type
     */

    public void setBaseTypeReference(TypeReference baseType) {
        this.baseTypeReference = baseType;
    }

    /**
     * Get the method of derivation (restriction 1, extension 2, union 4, or list 8).
     *
     * @return the derivation method, expressed as a single bit in a bit-significant integer
     */

    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Determine whether this type is allowed to be used as the base type
     * for a given derivation method
     *
     * @param derivation the derivation method, as a bit-significant integer
     * @return true if derivation is allowed
     */

    public boolean allowsDerivation(int derivation) {
        // Example: finalProhibitions 3 (restriction|extension). derivation 2 gives 3 & 2 = 2, so
        // it is not allowed. derivation 8 gives 0, so it is allowed.
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Get the prohibitions on derivation defined by the "final" attribute
     * @return the prohibitions on derivation, as a bit-significant integer
     */

    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Set the derivation method
     *
     * @param method the method of deriving the type from its base type, as a string
     *               (one of "extension", "restriction", "list", "union")
     * @throws SchemaException if the method is not one of the permitted values
     */

    public void setDerivationMethodName(String method) throws SchemaException {
        // Matching is case-sensitive. "Restriction" is rejected as unknown.
        if (method.equals("restriction")) {
            derivation = 1;
        } else if (method.equals("union")) {
            derivation = 4;
        } else if (method.equals("list")) {
            derivation = 8;
        } else if (method.equals("extension")) {
            derivation = 2;
        } else {
            throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    /**
     * Set the derivation method
     *
     * @param method the derivation method
     */

    public void setDerivationMethod(int method) {
        // No check is made that the value is one of the single-bit codes.
        derivation = method;
    }

    public void setFinalProhibitions(int finalValue) {
        this.finalProhibitions = finalValue;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        // The cast only succeeds when this object is a ComplexType. For a simple type it throws
        // ClassCastException.
        UserComplexType.checkTypeDerivation((ComplexType) this, type, block);
    }

    /**
     * Set the name of the element or attribute whose type annotation this is, for anonymous types
     *
     * @param declarationName the name of the containing element or attribute
     * @param isElement true if the type is for an element. If false, the type is for an attribute
     */

    public void setContainingDeclaration(StructuredQName declarationName, boolean isElement) {
        this.containingDeclarationName = declarationName;
        this.containingDeclarationIsElement = isElement;
    }

    /**
     * Get a description of this type for use in diagnostics
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();

        // Precedence: a real name first, then the containing element or attribute, then the source
        // location.
        if (fp != -1 && !getStructuredQName().hasURI("http://ns.welromex.com/anonymous-type")) {
            return getStructuredQName().getDisplayName();
        } else if (containingDeclarationName != null) {
            return "of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                    containingDeclarationName.getDisplayName();
        } else {
            String sysId = getSystemId();
            if (sysId == null) {
                return pool.getEQName(fp);
            } else {
                // Only the last path segment is kept. Example: system id "a/b/c.xsd" with line 12
                // gives "at c.xsd#12".
                int lastSlash = sysId.lastIndexOf('/');
                String module = (lastSlash < 0 ? sysId : sysId.substring(lastSlash + 1));
                return "at " + module + "#" + getLineNumber();
            }
        }
    }

    public String toString() {
        return (isComplexType() ? "ComplexType " : "SimpleType ") + getDescription();
    }

    /**
     * Get the name of the element or attribute whose type annotation this is, for anonymous types
     *
     * @return the name of the containing declaration, or null if none has been set
     */

    public StructuredQName getContainingDeclarationName() {
        return containingDeclarationName;
    }

    /**
     * Ask whether the containing declaration of this type is an element declaration (as distinct from attribute)
     *
     * @return true if the containing declaration is an element declaration
     */

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Determine if this is the same type as another one. Two user-defined types are the same
     * if they have the same fingerprint and the same location.
     *
     * @param other the type with which this type is to be compared
     * @return true if the other type is the same type definition
     */

    public boolean isSameType(SchemaType other) {
        if (this == other) return true;
        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType) other;
            // Equal names alone are not enough for user types. Two definitions match only when the
            // fingerprint, line, column and system id all agree.
            if (getFingerprint() == so.getFingerprint() &&
                    getLineNumber() == so.getLineNumber() &&
                    getColumnNumber() == so.getColumnNumber() &&
                    isSameURI(getSystemId(), so.getSystemId())) {
                return true;
            }
        } else {
            // for other types, compare the fingerprints
            return getFingerprint() == other.getFingerprint();
        }
        return false;
    }

    public static boolean isSameURI(String s1, String s2) {
        // A null system id on either side never matches, so two user types without system ids are
        // the same only if they are the same object.
        if (s1 == null || s2 == null) {
            return false;
        }

        if (s1.equals(s2)) {
            return true;
        }

        // the systemIds may differ if one of them starts "file:///" and the other "file:/"

        if (s1.startsWith("file:///")) {
            s1 = "file:/" + s1.substring(8);
        }
        if (s2.startsWith("file:///")) {
            s2 = "file:/" + s2.substring(8);
        }
        return s1.equals(s2);
    }

    /**
     * Register a UserComplexType that extends this type
     *  @param derived a complex type that extends this type
     *
     */

    protected void registerExtensionType(UserComplexType derived) {
        if (extendedTypes == null) {
            // The set ignores duplicates, so registering the same derived type twice keeps one
            // entry.
            extendedTypes = new HashSet<UserComplexType>(5);
        }
        extendedTypes.add(derived);
    }

    /**
     * Get the types that have been registered as extensions of this type
     *
     * @return a set of the types that extend this type. If there are none, an empty set is
     * returned.
     */

    public Set<UserComplexType> getExtensionTypes() {
        if (extendedTypes == null) {
            // The empty set is immutable. When types exist, the live internal set is returned, and
            // later registrations show up in it.
            return Collections.emptySet();
        } else {
            return extendedTypes;
        }
    }

    public void setExtendedTypes(Set<UserComplexType> extendedTypes) {
        // The supplied set is kept as is, not copied. Later registerExtensionType calls add to it,
        // which fails if it is unmodifiable.
        this.extendedTypes = extendedTypes;
    }
}
