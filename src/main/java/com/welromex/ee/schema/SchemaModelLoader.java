/*
 * Reads a schema-component-model document back into schema components and collects the global ones
 * in a PreparedSchema. load first indexes every top-level child by its id, then asks component()
 * for each; component returns a cached object or calls build, which dispatches on the element's
 * local name. build registers each new object in the id cache before filling it in, so references
 * that loop back to a component still being built resolve to that object instead of recursing.
 * Every UserSchemaComponent registered is also queued in built, which is passed to the schema
 * compiler's check once every component exists.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Reads a schema-component-model document, as written by SchemaModelSerializer, back into
 * schema components. Components are built on first reference by id, then fixed up and checked
 * as a schema compiler checks them.
 */
public class SchemaModelLoader {

    private final EnterpriseConfiguration config;
    /**
     * Id to top-level defining element, filled completely before any component is built so that
     * forward references resolve. Nested definitions are not indexed here and can only be reached
     * through their parent.
     */
    private final Map<String, SchemaElement> definitions = new HashMap<String, SchemaElement>();
    /**
     * Id to built component; register adds an entry as soon as a component is created, before its
     * content is read.
     */
    private final Map<String, Object> components = new HashMap<String, Object>();
    /**
     * Every user component created, in creation order, for the final check in load.
     */
    private final List<UserSchemaComponent> built = new ArrayList<UserSchemaComponent>();

    /**
     * Create a loader building components for a configuration
     */
    public SchemaModelLoader(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Read a schema-component-model document
     * @return a schema holding its components
     */
    public PreparedSchema load(Source source) throws SchemaException {
        SchemaElement root = SchemaReader.read(source, null, null, null).getRoot();
        PreparedSchema schema = new PreparedSchema(config);
        for (SchemaElement e : root.getChildren()) {
            // A later child with a repeated id replaces the earlier one in the index.
            definitions.put(e.getAttribute("id"), e);
        }
        // A second pass, so document order does not matter: a child may refer to one defined after
        // it.
        for (SchemaElement e : root.getChildren()) {
            Object c = component(e.getAttribute("id"));
            // Only named children whose global attribute is absent or anything other than "false"
            // join the schema; for example a local declaration with global="false" is still built
            // but not added.
            if (e.getAttribute("name") != null && !"false".equals(e.getAttribute("global"))) {
                schema.addComponent((SchemaComponent) c);
            }
        }
        // Runs after both passes, so it sees components reached only indirectly through references
        // as well.
        config.newSchemaCompiler().check(schema, built);
        return schema;
    }

    /**
     * Get the component with an id, building it from its definition on first use
     */
    private Object component(String id) throws SchemaException {
        Object c = components.get(id);
        // An id is valid if it is already built or is a top-level definition; anything else fails
        // here.
        if (c == null && definitions.get(id) == null) {
            throw new SchemaException("Unknown component id " + id + " in the exported schema");
        }
        return c != null ? c : build(definitions.get(id));
    }

    private SchemaType type(String link) throws SchemaException {
        // A link starting with "#" names a built-in type by local name, so "#string" looks up
        // "string"; any other link is a component id.
        return link.startsWith("#") ? BuiltInType.getSchemaTypeByLocalName(link.substring(1)) : (SchemaType) component(link);
    }

    private TypeReference reference(String link) throws SchemaException {
        return SchemaCompiler.typeReference(type(link), config);
    }

    private StructuredQName name(SchemaElement e) {
        String ns = e.getAttribute("targetNamespace");
        // The prefix is always empty and a missing targetNamespace becomes the empty URI.
        return new StructuredQName("", ns == null ? "" : ns, e.getAttribute("name"));
    }

    private <T> T register(SchemaElement e, T component) {
        // Components without an id, such as inline model groups, are not cached but are still
        // queued for checking.
        if (e.getAttribute("id") != null) {
            components.put(e.getAttribute("id"), component);
        }
        if (component instanceof UserSchemaComponent) {
            built.add((UserSchemaComponent) component);
        }
        if (component instanceof SchemaStructure) {
            ((SchemaStructure) component).setConfiguration(config);
        }
        return component;
    }

    private Object build(SchemaElement e) throws SchemaException {
        switch (e.getLocalName()) {
            case "simpleType":
                return simpleType(e);
            case "complexType":
                // Registered before its header and content are read, so a particle inside it that
                // refers back to this id gets this same object.
                UserComplexType complex = register(e, new UserComplexType(config, null));
                typeHeader(complex, e);
                // Only for derivation method code 2 with a user-defined base is the base told
                // about this type through registerExtensionType.
                if (complex.getDerivationMethod() == 2 && complex.getBaseType() instanceof UserDefinedType) {
                    ((UserDefinedType) complex.getBaseType()).registerExtensionType(complex);
                }
                // The variety is stored as its position in UserComplexType.VARIETIES; a missing or
                // unlisted value gives -1.
                complex.setVariety(Arrays.asList(UserComplexType.VARIETIES).indexOf(e.getAttribute("variety")));
                complex.setAbstract("true".equals(e.getAttribute("abstract")));
                // An attributeGroup child fills the type's own attribute group, cached under the
                // child's id if it has one; every other child is read as a particle, and a later
                // one replaces an earlier one.
                for (SchemaElement c : e.getChildren()) {
                    if (c.getLocalName().equals("attributeGroup")) {
                        attributeGroup(c, register(c, complex.getAttributeGroup()));
                    } else {
                        complex.setParticle(particle(c));
                    }
                }
                // the content written is that of the fixed-up type, already merged with its base's
                complex.setFixupStatus(3);
                return complex;
            case "element":
                ElementDecl element = register(e, new ElementDecl(config, "true".equals(e.getAttribute("global"))));
                element.setElementName(name(e));
                element.setTypeReference(reference(e.getAttribute("type")));
                // Elements pass true and attributes false, so an anonymous type records which kind
                // of declaration holds it.
                contain(element.getType(), element.getComponentName(), true);
                element.setNillable("true".equals(e.getAttribute("nillable")));
                element.setAbstract("true".equals(e.getAttribute("abstract")));
                String fixed = e.getAttribute("fixed");
                // fixed wins over default: fixed="a" with default="b" stores "a" with the flag
                // true; default alone stores it with the flag false.
                element.setValueConstraint(fixed != null ? fixed : e.getAttribute("default"), fixed != null);
                for (SchemaElement c : e.getChildren()) {
                    // Each child only refers to an identity constraint by id; the constraints
                    // themselves are built elsewhere.
                    element.addIdentityConstraint((IdentityConstraint) component(c.getAttribute("ref")));
                }
                return element;
            case "attribute":
                AttributeDecl attribute = register(e, new AttributeDecl(config, "true".equals(e.getAttribute("global"))));
                attribute.setAttributeName(name(e));
                attribute.setSimpleType((SimpleType) type(e.getAttribute("type")));
                contain(attribute.getSimpleType(), attribute.getComponentName(), false);
                attribute.setInheritable("true".equals(e.getAttribute("inheritable")));
                attribute.setDefaultValue(e.getAttribute("default"));
                if (e.getAttribute("containingComplexType") != null) {
                    attribute.setContainingComplexType((UserComplexType) component(e.getAttribute("containingComplexType")));
                }
                // With no children the loop does nothing; otherwise it walks the items of the
                // first child, and since each call replaces the fixed value, items "x" then "y"
                // leave "y".
                for (SchemaElement item : e.getChildren().isEmpty() ? e.getChildren() : e.getChildren().get(0).getChildren()) {
                    attribute.setFixedValue(new StringValue(item.getAttribute("value")));
                }
                return attribute;
            case "attributeGroup":
                // An attribute group without a name attribute gets a null name rather than an
                // empty one.
                return attributeGroup(e, register(e, new AttributeGroupDecl(config, e.getAttribute("name") == null ? null : name(e))));
            case "modelGroupDefinition":
                ModelGroupDefinition group = register(e, new ModelGroupDefinition(config, null));
                group.setModelGroupName(name(e));
                for (SchemaElement c : e.getChildren()) {
                    group.addParticle(particle(c));
                }
                return group;
            case "notation":
                Notation notation = register(e, new Notation(config, null));
                notation.setNotationName(name(e));
                notation.setNotationPublicId(e.getAttribute("publicId"));
                notation.setNotationSystemId(e.getAttribute("systemId"));
                return notation;
            default:
                // Any local name not matched above is taken as an identity constraint: "key" gives
                // Key, "unique" gives Unique, anything else KeyRef.
                IdentityConstraint ic = register(e, e.getLocalName().equals("key") ? new Key()
                        : e.getLocalName().equals("unique") ? new Unique() : new KeyRef());
                ic.setConstraintName(name(e));
                if (ic instanceof KeyRef) {
                    ((KeyRef) ic).setRefer(((IdentityConstraint) component(e.getAttribute("key"))).getConstraintName());
                }
                for (SchemaElement c : e.getChildren()) {
                    // A selector child sets the selector, and every other child adds a field, in
                    // document order.
                    if (c.getLocalName().equals("selector")) {
                        ic.setSelector(new IdentitySelector(config, c.getAttribute("xpath"), c, c.getAttribute("defaultNamespace")));
                    } else {
                        ic.addField(new IdentityField(config, c.getAttribute("xpath"), c, c.getAttribute("defaultNamespace")));
                    }
                }
                return ic;
        }
    }

    /**
     * Give an anonymous type the name of the element or attribute declaration that holds it.
     */
    private static void contain(SchemaType type, StructuredQName declaration, boolean isElement) {
        // Named types and built-in types are left unchanged; only anonymous user-defined types get
        // a containing declaration.
        if (type instanceof UserDefinedType && ((UserDefinedType) type).isAnonymousType()) {
            ((UserDefinedType) type).setContainingDeclaration(declaration, isElement);
        }
    }

    private void typeHeader(UserDefinedType type, SchemaElement e) throws SchemaException {
        if (e.getAttribute("name") != null) {
            StructuredQName q = name(e);
            // The fingerprint comes from the configuration's name pool for the same URI and local
            // part.
            type.setTypeName(q, config.getNamePool().allocateFingerprint(q.getURI(), q.getLocalPart()));
        }
        // The base link is required and may name a built-in type with "#".
        type.setBaseTypeReference(reference(e.getAttribute("base")));
        type.setDerivationMethodName(e.getAttribute("derivationMethod"));
    }

    private UserSimpleType simpleType(SchemaElement e) throws SchemaException {
        String variety = e.getAttribute("variety");
        // Any variety other than "list" or "union" builds an atomic type.
        UserSimpleType type = register(e, variety.equals("list") ? new UserListType(config)
                : variety.equals("union") ? new UserUnionType(config) : new UserAtomicType(config));
        typeHeader(type, e);
        if (type instanceof UserListType) {
            ((UserListType) type).setItemTypeReference(reference(e.getAttribute("itemType")));
        }
        // memberTypes is trimmed and split on runs of whitespace, so " a  b " gives "a" and "b";
        // the cast means this attribute may appear only on union types.
        for (String member : e.getAttribute("memberTypes") == null ? new String[0]
                : Whitespace.trim(e.getAttribute("memberTypes")).toString().split("\\s+")) {
            ((UserUnionType) type).addMemberTypeReference(reference(member));
        }
        for (SchemaElement f : e.getChildren()) {
            String value = f.getAttribute("value");
            List<String> values = new ArrayList<String>();
            for (SchemaElement item : f.getChildren()) {
                values.add(item.getAttribute("value"));
            }
            // An enumeration facet gets every item value together with the item elements; a
            // pattern gets its value; every other facet is made by SchemaCompiler.facet from its
            // local name and value.
            type.addFacet(f.getLocalName().equals("enumeration") ? new EnumerationFacetSet(values, f.getChildren())
                    : f.getLocalName().equals("pattern") ? new PatternFacet(value) : SchemaCompiler.facet(f.getLocalName(), value));
        }
        return type;
    }

    private AttributeGroupDecl attributeGroup(SchemaElement e, AttributeGroupDecl group) throws SchemaException {
        for (SchemaElement c : e.getChildren()) {
            if (c.getLocalName().equals("attributeUse")) {
                // The declaration is either referenced by id or written inline as the first child;
                // an inline one is built fresh, not looked up.
                AttributeUse use = new AttributeUse(config, (AttributeDecl) (c.getAttribute("ref") != null
                        ? component(c.getAttribute("ref")) : build(c.getChildren().get(0))), null);
                String u = c.getAttribute("use");
                // "required" maps to 1, "prohibited" to 2, and any other value to 0; the use
                // attribute must be present.
                use.setUse(u.equals("required") ? 1 : u.equals("prohibited") ? 2 : 0);
                String fixed = c.getAttribute("fixed");
                use.setValueConstraint(fixed != null ? fixed : c.getAttribute("default"), fixed != null);
                group.addAttributeUse(use);
            } else if (c.getLocalName().equals("attributeGroup")) {
                group.addAttributeGroup((AttributeGroupDecl) component(c.getAttribute("ref")));
            } else {
                // Any child that is neither an attribute use nor a group reference is read as the
                // wildcard.
                group.setAttributeWildcard(new AttributeWildcard(wildcard(c)));
            }
        }
        return group;
    }

    private Particle particle(SchemaElement e) throws SchemaException {
        Particle p = new Particle();
        String max = e.getAttribute("maxOccurs");
        // "unbounded" becomes -1, so minOccurs="0" maxOccurs="unbounded" gives occurrences 0 and
        // -1; minOccurs is required.
        p.setOccurrences(Integer.parseInt(e.getAttribute("minOccurs")), max.equals("unbounded") ? -1 : Integer.parseInt(max));
        if (e.getAttribute("ref") != null) {
            // A referenced term is taken by id and the particle has no inline term to read.
            p.setTerm(component(e.getAttribute("ref")));
            return p;
        }
        // Otherwise the first child is the term, either a wildcard, a model group or an inline
        // declaration.
        SchemaElement term = e.getChildren().get(0);
        if (term.getLocalName().equals("wildcard")) {
            p.setTerm(wildcard(term));
        } else if (term.getLocalName().equals("modelGroup")) {
            // Registered before its particles are read, so it is queued for checking ahead of its
            // nested groups.
            ModelGroup group = register(term, new ModelGroup(config, term.getAttribute("compositor")));
            for (SchemaElement c : term.getChildren()) {
                group.addParticle(particle(c));
            }
            p.setTerm(group);
        } else {
            // An inline declaration already built through its id is reused; otherwise it is built
            // here.
            p.setTerm(components.containsKey(term.getAttribute("id")) ? components.get(term.getAttribute("id")) : build(term));
        }
        return p;
    }

    private static Wildcard wildcard(SchemaElement e) {
        String constraint = e.getAttribute("constraint");
        // "any" gives a null namespace set. Otherwise namespaces is split on single spaces with
        // limit -1, which keeps empty entries, so "urn:a " gives "urn:a" and an empty string;
        // "not" turns on the negation flag.
        return new Wildcard(constraint.equals("any") ? null : new HashSet<String>(Arrays.asList(e.getAttribute("namespaces").split(" ", -1))),
                constraint.equals("not"), e.getAttribute("processContents"));
    }
}
