package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * The component store: the global components of schema documents, indexed by name. The
 * configuration's super-schema, holding every loaded component, is one of these.
 */
public class PreparedSchema {

    private final EnterpriseConfiguration config;
    /**
     * -1 means no local licence.
     */
    private int localLicenseId = -1;
    private final Set<String> targetNamespaces = new HashSet<String>();
    /**
     * Linked maps keep insertion order, so the iterate methods return components in the order they
     * were added.
     */
    private final Map<StructuredQName, SchemaType> types = new LinkedHashMap<StructuredQName, SchemaType>();
    private final Map<StructuredQName, ElementDecl> elements = new LinkedHashMap<StructuredQName, ElementDecl>();
    private final Map<StructuredQName, AttributeDecl> attributes = new LinkedHashMap<StructuredQName, AttributeDecl>();
    private final Map<StructuredQName, AttributeGroupDecl> attributeGroups =
            new LinkedHashMap<StructuredQName, AttributeGroupDecl>();
    private final Map<StructuredQName, ModelGroupDefinition> groups =
            new LinkedHashMap<StructuredQName, ModelGroupDefinition>();
    private final Map<StructuredQName, Notation> notations = new LinkedHashMap<StructuredQName, Notation>();
    private final Map<StructuredQName, IdentityConstraint> identityConstraints =
            new LinkedHashMap<StructuredQName, IdentityConstraint>();

    /**
     * Create an empty schema
     */
    public PreparedSchema(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the id of the local licence under which the schema was loaded (-1 if none)
     */
    public int getLocalLicenseId() {
        return localLicenseId;
    }

    /**
     * Set the id of the local licence under which the schema was loaded
     */
    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }

    /**
     * Get the target namespaces of the components in this schema ("" for no namespace)
     */
    public Iterable<String> getTargetNamespaces() {
        return targetNamespaces;
    }

    /**
     * Add a global component: a type, element, attribute, attribute group, model group, notation or identity constraint
     */
    public void addComponent(SchemaComponent c) {
        // The tests run in this order. A component that matches none of them must be an
        // IdentityConstraint, or the cast fails.
        if (c instanceof UserDefinedType) {
            put(types, ((UserDefinedType) c).getStructuredQName(), (UserDefinedType) c);
        } else if (c instanceof ElementDecl) {
            put(elements, ((ElementDecl) c).getComponentName(), (ElementDecl) c);
        } else if (c instanceof AttributeDecl) {
            put(attributes, ((AttributeDecl) c).getComponentName(), (AttributeDecl) c);
        } else if (c instanceof AttributeGroupDecl) {
            put(attributeGroups, ((AttributeGroupDecl) c).getComponentName(), (AttributeGroupDecl) c);
        } else if (c instanceof ModelGroupDefinition) {
            put(groups, ((ModelGroupDefinition) c).getModelGroupName(), (ModelGroupDefinition) c);
        } else if (c instanceof Notation) {
            put(notations, ((Notation) c).getNotationName(), (Notation) c);
        } else {
            put(identityConstraints, ((IdentityConstraint) c).getConstraintName(), (IdentityConstraint) c);
        }
    }

    private <T> void put(Map<StructuredQName, T> map, StructuredQName name, T component) {
        // A later component with the same name silently replaces the earlier one here; duplicates
        // are only checked in copyTo. The URI is "" for no namespace.
        map.put(name, component);
        targetNamespaces.add(name.getURI());
    }

    /**
     * Copy the components into another schema; a name taken there by another declaration is an error
     */
    public void copyTo(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {
        // Each kind has its own map, so a type and an element may share a name. All kinds are
        // copied even after a duplicate is reported, unless the error listener throws.
        copy(types, target.types, compiler, "type");
        copy(elements, target.elements, compiler, "element declaration");
        copy(attributes, target.attributes, compiler, "attribute declaration");
        copy(attributeGroups, target.attributeGroups, compiler, "attribute group");
        copy(groups, target.groups, compiler, "model group");
        copy(notations, target.notations, compiler, "notation");
        copy(identityConstraints, target.identityConstraints, compiler, "identity constraint");
        // Namespaces are added even if some components were rejected as duplicates.
        target.targetNamespaces.addAll(targetNamespaces);
    }

    private static <T> void copy(Map<StructuredQName, T> from, Map<StructuredQName, T> to, SchemaCompiler compiler,
                                 String kind) throws SchemaException {
        for (Map.Entry<StructuredQName, T> e : from.entrySet()) {
            T old = to.get(e.getKey());
            // The same object, or a component at the same line and column of the same document,
            // replaces the entry. Any other existing component stays, and an error is reported.
            if (old != null && old != e.getValue() && !isSame(old, e.getValue())) {
                // Every stored component is assumed to be a SchemaStructure, which supplies the
                // location for the error.
                compiler.error("Duplicate " + kind + " " + Err.wrap(e.getKey().getDisplayName()), (SchemaStructure) e.getValue());
            } else {
                to.put(e.getKey(), e.getValue());
            }
        }
    }

    private static boolean isSame(Object a, Object b) {
        SchemaStructure x = (SchemaStructure) a;
        SchemaStructure y = (SchemaStructure) b;
        // Line, column and system id must all match. System ids are compared with isSameURI, not
        // equals.
        return x.getLineNumber() == y.getLineNumber() && x.getColumnNumber() == y.getColumnNumber()
                && UserDefinedType.isSameURI(x.getSystemId(), y.getSystemId());
    }

    /**
     * Get the global parameters declared in the schema: none, since schema parameters are not read
     */
    public Collection<GlobalParam> getGlobalParams() {
        // Always empty, and the same for every schema.
        return Collections.emptyList();
    }

    /**
     * Get the complex types that are derived by extension from the built-in type with a given fingerprint
     */
    public Iterable<? extends SchemaType> getExtensionsOfBuiltInType(int fingerprint) {
        // A fresh list on each call. Only global types are scanned, and the derivation method must
        // equal 2.
        List<SchemaType> result = new ArrayList<SchemaType>();
        for (SchemaType t : types.values()) {
            if (t instanceof UserComplexType && ((UserComplexType) t).getBaseTypeFingerprint() == fingerprint
                    && ((UserComplexType) t).getDerivationMethod() == 2) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Iterate over the global type definitions
     */
    public Iterator<SchemaType> iterateTypes() {
        return types.values().iterator();
    }

    /**
     * Iterate over the global attribute declarations
     */
    public Iterator<AttributeDecl> iterateAttributeDeclarations() {
        return attributes.values().iterator();
    }

    /**
     * Iterate over the global element declarations
     */
    public Iterator<ElementDecl> iterateElementDeclarations() {
        return elements.values().iterator();
    }

    /**
     * Iterate over the named attribute groups
     */
    public Iterator<AttributeGroupDecl> iterateAttributeGroups() {
        return attributeGroups.values().iterator();
    }

    /**
     * Iterate over the named model groups
     */
    public Iterator<ModelGroupDefinition> iterateModelGroups() {
        return groups.values().iterator();
    }

    /**
     * Iterate over the notation declarations
     */
    public Iterator<Notation> iterateNotations() {
        return notations.values().iterator();
    }

    /**
     * Iterate over the identity constraints
     */
    public Iterator<IdentityConstraint> iterateIdentityConstraints() {
        return identityConstraints.values().iterator();
    }

    /**
     * Get a named attribute group, or null
     */
    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    /**
     * Get a named model group, or null
     */
    public ModelGroupDefinition getGroup(StructuredQName name) {
        return groups.get(name);
    }

    /**
     * Get a notation declaration, or null
     */
    public Notation getNotation(StructuredQName name) {
        return notations.get(name);
    }

    /**
     * Get an identity constraint, or null
     */
    public IdentityConstraint getIdentityConstraint(StructuredQName name) {
        return identityConstraints.get(name);
    }

    /**
     * Get a global element declaration by fingerprint, or null
     */
    public SchemaDeclaration getElementDecl(int fingerprint) {
        // The fingerprint is turned into a name through the configuration's name pool, so this
        // finds the same entry as a lookup by name.
        return getElementDecl(config.getNamePool().getStructuredQName(fingerprint));
    }

    /**
     * Get a global element declaration by name, or null
     */
    public SchemaDeclaration getElementDecl(StructuredQName name) {
        return elements.get(name);
    }

    /**
     * Get a global attribute declaration by fingerprint, or null
     */
    public SchemaDeclaration getAttributeDecl(int fingerprint) {
        return getAttributeDecl(config.getNamePool().getStructuredQName(fingerprint));
    }

    /**
     * Get a global attribute declaration by name, or null
     */
    public SchemaDeclaration getAttributeDecl(StructuredQName name) {
        return attributes.get(name);
    }

    /**
     * Get a global type definition by name, or null
     */
    public SchemaType getType(StructuredQName name) {
        return types.get(name);
    }

    /**
     * Resolve a type reference, reporting an error unless allowUnresolved; null if it cannot be resolved
     */
    public static SchemaType validateReference(TypeReference ref, SchemaCompiler compiler, boolean allowUnresolved)
            throws SchemaException {
        // Resolution is attempted on every call. A reference that resolves returns its target
        // without any report.
        ref.tryToResolve(compiler);
        if (ref.isResolved()) {
            return ref.getTarget();
        }
        if (!allowUnresolved) {
            StructuredQName name = ref.getTargetComponentName();
            // A reference without a component name is shown by its fingerprint, prefixed with #.
            compiler.error("Unknown type " + Err.wrap(name == null ? "#" + ref.getTargetFingerprint() : name.getDisplayName()),
                    ref.locator);
        }
        // null is returned whether or not an error was reported.
        return null;
    }
}
