package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * A list type defined in a schema: its values are whitespace-separated sequences of values of
 * its item type. Length facets count the items.
 */
public class UserListType extends UserSimpleType {

    /**
     * Null for a restriction of another list type; the item type then comes from the base type.
     */
    private TypeReference itemTypeReference;

    /**
     * Create a list type
     */
    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set the reference to the item type (none for a restriction of a list type)
     */
    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    /**
     * Get the item type; for a restriction of a list type, that of the base type
     */
    public SimpleType getItemType() {
        if (itemTypeReference == null) {
            // Without its own item type reference, the base type must be a UserListType, or this
            // cast fails.
            return ((UserListType) getBaseType()).getItemType();
        }
        try {
            return (SimpleType) itemTypeReference.getTarget();
        } catch (MissingComponentException e) {
            // The reference is expected to have been resolved by fixup. A failure is rethrown
            // unchecked because this method declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return true;
    }

    public boolean isIdType() throws MissingComponentException {
        return getItemType().isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return getItemType().isIdRefType();
    }

    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    public int getWhitespaceAction() {
        // Always collapse, whatever a whiteSpace facet says, since items are split on single
        // spaces.
        return Whitespace.COLLAPSE;
    }

    /**
     * Resolve the base and item type references
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean ok = super.fixup(compiler);
        if (ok && itemTypeReference != null) {
            SchemaType item = PreparedSchema.validateReference(itemTypeReference, compiler, false);
            // The item type is fixed up only when the base type was, and only if it is itself a
            // compiled component.
            ok = item != null && (!(item instanceof UserSchemaComponent) || ((UserSchemaComponent) item).fixup(compiler));
        }
        return ok;
    }

    /**
     * Check the derivation, and that the item type is an atomic type or a union of atomic types
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }
        SimpleType item = getItemType();
        if (item instanceof UserSimpleType && !((UserSimpleType) item).validate(compiler)) {
            return false;
        }
        // A union with a list among its members is rejected too, so an item is never split
        // further.
        if (item.isListType() || (item instanceof UserUnionType && ((UserUnionType) item).containsListType())) {
            compiler.error("The item type of list type " + getDescription() + " must not be a list type", this);
            return false;
        }
        return true;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules) {
        try {
            // The typed value is built only to detect failures, then discarded.
            getTypedValue(value, resolver, rules);
            return null;
        } catch (ValidationException e) {
            return e.getValidationFailure();
        }
    }

    /**
     * Type each whitespace-separated item by the item type, then check the list against the facets
     */
    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        String collapsed = Whitespace.collapseWhitespace(value).toString();
        List<AtomicValue> items = new ArrayList<AtomicValue>();
        SimpleType itemType = getItemType();
        // An empty or all-whitespace value gives no items, not one empty token; split would return
        // a single empty string. For example "  1  2 3 " collapses to "1 2 3", which is three
        // tokens.
        for (String token : collapsed.isEmpty() ? new String[0] : collapsed.split(" ")) {
            AtomicSequence v = itemType.getTypedValue(token, resolver, rules);
            UnfailingIterator it = v.iterate();
            // One token may type to several atomic values; all are added in order.
            for (Item item = it.next(); item != null; item = it.next()) {
                items.add((AtomicValue) item);
            }
        }
        AtomicArray result;
        try {
            result = new AtomicArray(new ListIterator(items));
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
        // Facets see the whole list and its collapsed form, so length facets count items. Own
        // facets are checked before inherited ones.
        ValidationFailure f = checkAgainstFacets(result, collapsed, getExtendedFacetList(), rules);
        if (f != null) {
            throw f.makeException();
        }
        return result;
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }
}
