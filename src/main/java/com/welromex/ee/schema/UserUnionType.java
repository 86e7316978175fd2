package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/*
An implementation of a user-defined union type, named or anonymous
 */

public class UserUnionType extends UserSimpleType implements PlainType, UnionType {

    public StructuredQName getTypeName() {
        // The QName is built with an empty prefix from the target namespace and local name.
        return new StructuredQName("", getTargetNamespace(), getName());
    }

    /**
     * References to the member types of this union.
     */
    private List<TypeReference> memberTypeReferences = null;
    private int isPlainUnion = -1;

    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        // The field stays null until a member is added, so a restriction of another union with
        // no members of its own takes its base's members.
    }

    /**
     * Set the list of member type references
     * @param members a List of TypeReference objects, one for each member type definition
     */

    public void setMemberTypeReferences(List<TypeReference> members) {
        memberTypeReferences = members;
    }

    /**
     * Add a member type reference
     * @param member a TypeReference object representing the  member type definition
     */

    public void addMemberTypeReference(TypeReference member) {
        // Creates a list only if the field was set to null; otherwise the member is appended to
        // the existing list.
        if (memberTypeReferences == null) {
        	memberTypeReferences = new ArrayList<TypeReference>(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Get list of TypeReference objects
     * @return the member type references
     */

    public List<TypeReference> getMemberTypeReferences() {
        if (memberTypeReferences == null) {
        	if (getBaseType() instanceof UserUnionType) {
        		// The base union's list object itself is stored here, not a copy, so both types
        		// share one list from then on.
        		memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
        	} else {
        		// A union with no members and no union base ends up with an empty list, so every
        		// loop over members does nothing.
        		memberTypeReferences = Collections.emptyList();
        	}
        }
        return memberTypeReferences;
    }

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Test whether the union contains a list type among its member types
     */

    public boolean containsListType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType) ref.getTarget();
            if (type.isListType()) {
                return true;
            } else if (type.isUnionType()) {
                // Member unions are searched recursively, so a list nested at any depth counts.
                if (((UserUnionType)type).containsListType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ask whether the union type is a "plain type" (used to determine the outcome of a cast)
     */

    public boolean isPlainType() {
        if (isPlainUnion == -1) {
            // A restriction of another union is never treated as plain, whatever its members are.
            if (((SimpleType) getBaseType()).isUnionType()) {
                isPlainUnion = 0;
                return false;
            }
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    SimpleType st = (SimpleType) ref.getTarget();
                    if (st instanceof ItemType && ((ItemType) st).isPlainType()) {
                        // ok
                    } else {
                        isPlainUnion = 0;
                        return false;
                    }
                } catch (MissingComponentException e) {
                    // Not cached, so a later call tries again if the member can then be resolved;
                    // the cached value is -1 unknown, 0 false, 1 true.
                    return false;
                }
            }
            isPlainUnion = 1;
        }
        return isPlainUnion == 1;
    }

    /**
     * Get the result type of a cast operation with this union as the target type
     */

    public SequenceType getResultTypeOfCast() {
        try {
            if (isPlainType()) {
                return SequenceType.makeSequenceType(this, StaticProperty.ALLOWS_ZERO_OR_ONE);
            } else if (containsListType()) {
                return SequenceType.ATOMIC_SEQUENCE;
            } else if (getBaseType() instanceof UserUnionType) {
                // Reached only when the union is neither plain nor contains a list; the cast
                // result type is then taken from the base union, if there is one.
                return ((UserUnionType) getBaseType()).getResultTypeOfCast();
            } else {
                return SequenceType.makeSequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_ONE);
            }
        } catch (MissingComponentException e) {
            // A member that cannot be resolved falls back to the most general atomic sequence
            // type.
            return SequenceType.ATOMIC_SEQUENCE;
        }
    }

    public boolean isIdType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }

    public boolean isIdRefType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    public boolean isBuiltInType() {
        return false;
    }
    
    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return true;
    }

    /**
     * Determine the union of the UTypes of the member types.
     */

    public UType getUType() {
        UType u = UType.VOID;
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType st = (SimpleType) ref.getTarget();
                if (st instanceof PlainType) {
                    u = u.union(((PlainType) st).getUType());
                } else {
                    throw new UnsupportedOperationException("Union type is not a plain type");
                }
            } catch (MissingComponentException e) {
                // Any member that is not a PlainType, or cannot be resolved, makes the whole union
                // unusable as a plain type here.
                throw new UnsupportedOperationException("Union type is not a plain type. " + e.getMessage());
            }
        }
        return u;
    }

	public boolean isNamespaceSensitive(){
        try {
            for (TypeReference ref : getMemberTypeReferences()) {
            	SimpleType st = (SimpleType)ref.getTarget();
            	if (st.isNamespaceSensitive())
            		return true;
            }
            
        } catch (MissingComponentException e) {
        	// An unresolved member is treated as namespace-sensitive, so callers assume a resolver
        	// may be needed.
        	return true;
        }
        return false;
    }
    

    /**
     * Validate the union. This may be called more than once, so repeated calls are
     * guarded against, and reaching this type again while it is under validation
     * indicates a circular definition.
     *
     * @param compiler The schema compiler
     * @return true if validation succeeded
     * @throws net.sf.saxon.type.SchemaException if errors are found in the type
     */

    @Override
    	public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        switch (getValidationStatus()) {
            case 2:
                // reached again while under validation: the definition is circular
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                return false;
            case 3:
            case 4:
                // no action
                return true;
            default:
                break;
        }
        // Now do the validation proper
        super.validate(compiler);
        setValidationStatus(2);
        // Called for its side effect: a union with no member list of its own picks up its base
        // union's list here, before the cycle search walks the members.
        getMemberTypeReferences();
        // Status 2 stays set while the member graph is walked, so a re-entrant call to validate()
        // on this type reports a cycle; it becomes 3 only if lookForCycles returns without
        // throwing.
        lookForCycles(new Stack<SchemaType>(), compiler);
        setValidationStatus(3);
        return result;
    }

    /**
     * Resolve all forwards references to types, after all components of a schema
     * have been read. Then validate the structure of the components, and check
     * that the types of the attributes are consistent.
     *
     * @param compiler The schema compiler
     * @throws net.sf.saxon.type.SchemaException if errors are found in the type
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType member = (SimpleType) ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType)member).elaborate(compiler);
            }
        }
        // Member types are elaborated before this type's own elaboration.
        super.elaborate(compiler);
    }

    /**
     * Search the member types of this union for a reference back to a type already on the
     * current path, which indicates a circular type definition.
     *
     * @param references a stack of the schema types already visited in the
     *                   path from the root of the recursive search
     * @param compiler   the schema compiler
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler)
            throws SchemaException, MissingComponentException {
        for (Object reference : references) {
            SchemaType st = (SchemaType) reference;
            if (st.isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }

        // The stack holds only the current path: this type is pushed before its members are
        // explored and popped after, so two sibling members sharing a member type are not reported
        // as a cycle.
        references.push(this);

        for (TypeReference ref : getMemberTypeReferences()) {
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                SchemaType st = ref.getTarget();
                if (st instanceof SimpleTypeDefinition) {
                    SimpleTypeDefinition stdef = (SimpleTypeDefinition) st;
                    // A SimpleTypeDefinition must be fixed up before getSimpleType() gives the
                    // compiled type that the checks below inspect.
                    stdef.fixup(compiler);
                    st = ((SimpleTypeDefinition) st).getSimpleType();
                }
                if (st instanceof UserUnionType) {
                    ((UserUnionType) st).lookForCycles(references, compiler);
                    // NB: it is NOT an error for a union type to refer to another union type that is itself defined in terms of a union type.
                    // So make sure the union types up the basetype chain have been explored
                    SchemaType stb;
                    while ((stb = st.getBaseType()) instanceof UserUnionType) {
                        ((UserUnionType) stb).lookForCycles(references, compiler);
                        st = (UserUnionType) stb;
                    }
                } else if (st instanceof UserListType) {
                    SimpleType it = ((UserListType) st).getItemType();
                    if (it instanceof SimpleTypeDefinition) {
                        SimpleTypeDefinition itdef = (SimpleTypeDefinition) it;
                        itdef.fixup(compiler);
                        it = ((SimpleTypeDefinition) it).getSimpleType();
                    }
                    // A list whose item type is this union makes the union contain itself through
                    // the list, which is reported as circular.
                    if (it.isSameType(this)) {
                        compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                        throw new SchemaException("Circular definition found");
                    }
                    if (it instanceof UserUnionType) {
                        ((UserUnionType) it).lookForCycles(references, compiler);
                        // NB: it is NOT an error for a union type that we're a member of to refer to itself
                        // through another list type that is itself defined in terms of the union type.
                        // So make sure the union types up the basetype chain have been explored
                        SchemaType stb;
                        while ((stb = it.getBaseType()) instanceof UserUnionType) {
                            ((UserUnionType) stb).lookForCycles(references, compiler);
                            it = (UserUnionType) stb;
                        }
                    }
                }
            }
        }

        references.pop();
    }

    /**
     * Check whether a given input string is valid according to this SimpleType.
     * <p/>
     * This method may <b>NOT</b>be called by applications: it is for internal use only.
     *
     * @param value        the input string being validated
     * @param nsResolver   a NamespaceResolver used to resolve any namespace prefixes appearing in the
     *                     content of the value. Only required when validating namespace-sensitive values such as QNames: may be null otherwise.
     * @param rules        The conversion rules for this configuration.
     * @return null if validation succeeds; return a ValidationFailure describing the validation failure
     *         if validation fails.
     */
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        ValidationFailure result = null;
        boolean matched = false;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType) ref.getTarget();
            } catch (MissingComponentException e) {
                // This failure is kept only if no member matches; a match by a later member
                // replaces it.
                result = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " + e.getMessage());
            }
            if (type != null) {
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err == null) {
                    matched = true;
                    break;
                }
            }
        }

        // When this union restricts another union, the value is whitespace-normalized and typed by
        // the base's first matching member, and the result is checked against this type's own
        // facets.
        if (matched) {
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                try {
                    SimpleType member = ((UserUnionType) base).getMatchingMemberType(value, nsResolver, rules);
                    int action = member.getWhitespaceAction();
                    value = Whitespace.applyWhitespaceNormalization(action, value);
                    AtomicSequence typedValue = member.getTypedValue(value, nsResolver, rules);
                    result = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                } catch (XPathException e) {
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                            + " does not match base type of union type " + getDescription());
                }
            } else {
                // A value matching a member of a union with no union base needs no further facet
                // check.
                result = null;
            }
        } else if (result == null) {
            result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                    + " does not match any member of union type " + getDescription());
        }

        return result;
    }

    /**
     * Check an atomic value against the facets (other than the value space and lexical space facets)
     * owned by this SimpleType
     *
     *
     * @param value the supplied value
     * @param rules the conversion rules for this configuration
     * @return null if validation succeeds, or details of the validation failure if it fails
     */

    public ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        // The canonical lexical form serves as the string value for facets that test the lexical
        // representation.
        return checkAgainstFacets(value, value.getCanonicalLexicalRepresentation(), getExtendedFacetList(), rules);
    }

    /**
     * Identify which member type in the union matches (used when validating the base type of the union)
     *
     * @param value        the input string being validated
     * @param nsResolver   a NamespaceResolver used to resolve any namespace prefixes appearing in the
     *                     content of the value. Only required when validating namespace-sensitive values such as QNames: may be null otherwise.
     * @param rules        The conversion rules for this configuration.
     * @return the first member type that matches the value given, or null if none matches
     */
    private SimpleType getMatchingMemberType(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) throws ValidationException {
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType type = (SimpleType) ref.getTarget();
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err == null) {
                    return type;
                }
            } catch (MissingComponentException e) {
                // unresolved member: try the next one
            }
        }
        return null;
    }

    /**
     * Get the typed value corresponding to a string, using the first member type
     * against which the string is valid
     *
     * @param value the string value to be converted
     * @return the typed value
     * @throws net.sf.saxon.type.ValidationException
     *          if the string is not valid
     */

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) throws ValidationException {
        AtomicSequence result = null;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType) ref.getTarget();
            } catch (MissingComponentException e) {
                ValidationFailure ve = new ValidationFailure("Cannot validate against union type because the schema is incomplete. " + e.getMessage());
                ve.setSchemaType(this);
                // An unresolved member stops conversion at once, even if a later member would
                // accept the value.
                throw ve.makeException();
            }

            try {
                // Members are tried in declaration order and the first that accepts the value
                // gives the typed value; with members xs:integer then xs:string, "12" becomes an
                // integer.
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err == null) {
                    result = type.getTypedValue(value, nsResolver, rules);
                    break;
                }
            } catch (ValidationException e) {
                // not valid for this member: try the next one
            }
        }
        if (result != null) {
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                // The base union's typed value is used only for the facet check; the value
                // returned is still the one from this union's first matching member.
                AtomicSequence typedValue = ((UserUnionType) base).getTypedValue(value, nsResolver, rules);
                ValidationFailure failure = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                if (failure != null) {
                    throw failure.makeException();
                }
            }

            return result;
        } else {
            ValidationFailure ve = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)
                    + " does not match any member of union type " + getDescription());
            ve.setSchemaType(this);
            throw ve.makeException();
        }
    }

    /**
     * Output the value of the "variety" attribute that fits on a simpleType
     *
     * @param serializer the schema model serializer receiving the output
     */
    @Override
    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        FastStringBuffer sb = new FastStringBuffer(64);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            // Member type links are emitted as one space-separated value.
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(serializer.getTypeLink(type));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    public boolean matches(Item item, TypeHierarchy th) {
        // Only atomic values can match; nodes and function items are rejected before any member is
        // consulted.
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                PlainType pt = (PlainType)ref.getTarget();
                if (pt.matches(item, th)) {
                    return true;
                }
            } catch (MissingComponentException e) {
                // An unresolved member ends the search with false, even if a later member would
                // match.
                return false;
            }
        }
        return false;
    }

    public AtomicType getPrimitiveItemType() {
        // Members may have different primitive types, so the only common primitive is
        // xs:anyAtomicType.
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return 632;
    }

    public PlainType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable() {
        return true;
    }

    @Override
    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        // The union itself is visited before each of its direct members; members of member unions
        // are not visited here.
        visitor.visitSchemaComponent(this);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            visitor.visitSchemaComponent(pt);
        }
    }

    /**
     * Get the plain member types of this union. Member union types are
     * expanded recursively: that is, if the declared union type has member
     * types U1, U2, U3 where U2 is a union with member types A, B, then U2
     * is followed in the member list by A, B.
     * @return an Iterable over the plain member types
     */

    public Iterable<PlainType> getPlainMemberTypes() throws MissingComponentException {
        List<PlainType> s = new ArrayList<PlainType>(10);
        gatherPlainMemberTypes(s);
        return s;
    }

    /**
     * Recursive routine to build up the list of plain types
     * @param s the list of types, to which new member types will be appended
     */

    private void gatherPlainMemberTypes(List<PlainType> s) throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = ((SimpleType)ref.getTarget());
            // A member union is itself a PlainType, so it is added first and then followed by its
            // own expanded members.
            if (pt instanceof PlainType) {
                s.add((PlainType)pt);
            }
            // The recursion has no visited set; it relies on cycles having been rejected by
            // lookForCycles during validation.
            if (pt instanceof UserUnionType) {
                ((UserUnionType)pt).gatherPlainMemberTypes(s);
            }
        }
    }    
    

    /**
     * Produce the name of this type. If it is an anonymous type, produce a string that identifies
     * the type name, together with its member types, using the format:
     * <code>union(member-name1, member-name2, .... member-nameN)</code>.
     *
     * @return a string representation the schema type definition
     */

    public String toString() {
        if (isAnonymousType()) {
            FastStringBuffer fsb = new FastStringBuffer(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                String member = ref.getTargetComponentName().getDisplayName();
                fsb.append(member);
                fsb.append(", ");
            }
            // Drops the trailing ", " after the last member, giving for members a and b the string
            // "union(a, b)".
            fsb.setLength(fsb.length() - 2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getDisplayName();
        }
    }

    /**
     * Get a description of this type
     *
     * @return a description of the type, as a schema type
     */
    public String getDescription() {
        if (isAnonymousType()) {
            return toString();
        } else {
            return super.getDescription();
        }
    }

}
