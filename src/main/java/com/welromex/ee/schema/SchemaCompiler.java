package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaElement;
import com.welromex.ee.schema.sdoc.SchemaReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Compiles schema documents into schema components: it holds the schema being compiled, the XSD
 * version (10 or 11), and reports schema errors and warnings to an error listener. A whole schema
 * compiler is far larger than its callers: this is its smallest working form (see compile).
 */
public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    /**
     * XSD 1.0 unless set otherwise.
     */
    private int languageVersion = 10;
    private ErrorListener errorListener;
    private PreparedSchema schema;
    /**
     * Counts every error reported through error(), even when the listener throws. It is never
     * reset, so check fails on any error reported earlier by this compiler.
     */
    private int errorCount = 0;
    /**
     * root and targetNamespace describe the document of the top-level component being built.
     * compile sets them before each one, and name, attribute and element read them.
     */
    private SchemaElement root;
    private String targetNamespace;
    private final List<UserSchemaComponent> components = new ArrayList<UserSchemaComponent>();
    /**
     * Group references are only resolved after every document's components exist, so a reference
     * may name a group declared later.
     */
    private final Map<ModelGroupParticle, SchemaElement> groupReferences =
            new LinkedHashMap<ModelGroupParticle, SchemaElement>();
    /**
     * The documents of the schema, each with the target namespace its components take, and the URIs read
     */
    private final Map<SchemaElement, String> documents = new LinkedHashMap<SchemaElement, String>();
    /**
     * URIs already read, compared with isSameURI.
     */
    private final List<String> read = new ArrayList<String>();
    /**
     * The groups of xs:redefine, with the groups they redefine
     */
    private final Map<SchemaElement, ModelGroupDefinition> redefined =
            new HashMap<SchemaElement, ModelGroupDefinition>();

    /**
     * Create a compiler reporting to the configuration's error listener
     */
    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        // The listener is taken once, so a later change to the configuration's listener does not
        // reach this compiler.
        errorListener = config.getErrorListener();
    }

    /**
     * Get the configuration for which schemas are compiled
     */
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set the XSD version: 10 or 11
     */
    public void setLanguageVersion(int version) {
        languageVersion = version;
    }

    /**
     * Get the XSD version: 10 or 11
     */
    public int getLanguageVersion() {
        return languageVersion;
    }

    /**
     * Set the error listener that receives schema errors and warnings
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Get the schema being compiled (null before compilation starts)
     */
    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Report an error in a schema
     * @throws SchemaException if the error listener chooses to stop compilation
     */
    public void error(String message, Location locator) throws SchemaException {
        SchemaException err = new SchemaException(message, locator);
        // The count goes up before the listener is called, so the error is counted even if the
        // listener throws.
        errorCount++;
        try {
            errorListener.error(err);
        } catch (TransformerException e) {
            // A SchemaException from the listener propagates unchanged; any other
            // TransformerException is wrapped.
            throw e instanceof SchemaException ? (SchemaException) e : new SchemaException(e);
        }
    }

    /**
     * Report a warning about a schema
     */
    public void warning(String message, Location locator) {
        try {
            // Warnings are not counted, and a listener that throws on a warning does not stop
            // compilation.
            errorListener.warning(new SchemaException(message, locator));
        } catch (TransformerException e) {
            // a failing warning is not an error
        }
    }

    /**
     * Read the schema document at a location (resolved against a base URI by the configuration's
     * schema URI resolver), compile it, and add its components to the configuration
     * @return the target namespace of the schema document
     */
    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        // The expected namespace is used both to resolve the location and to check the document
        // read.
        return add(read(pipe, baseURI, new String[]{schemaLocation}, expected), expected);
    }

    /**
     * Read the schema documents at several locations, compile them together and add their components
     */
    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations,
                                    String expected) throws SchemaException {
        add(read(pipe, baseURI, schemaLocations.toArray(new String[0]), expected), expected);
    }

    /**
     * Compile a schema document held as a node in a tree, and add its components to the configuration
     * @return the target namespace of the schema document
     */
    public String readInlineSchema(NodeInfo root, String expected, ErrorListener listener) throws SchemaException {
        if (listener != null) {
            // The listener replaces the compiler's listener for this call and every later one. A
            // null argument keeps the current one.
            errorListener = listener;
        }
        return add(List.of(SchemaReader.read(root, this, null, null)), expected);
    }

    /**
     * Resolve schema locations through the configuration's schema URI resolver, and read the documents not yet read
     */
    private List<SchemaDocument> read(PipelineConfiguration pipe, String baseURI, String[] locations, String namespace)
            throws SchemaException {
        List<SchemaDocument> list = new ArrayList<SchemaDocument>();
        Source[] sources;
        try {
            // A resolver failure is rethrown as a SchemaException carrying only the message.
            sources = config.getSchemaURIResolver().resolve(namespace, baseURI, locations);
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }
        for (Source source : sources) {
            // Sources whose URI was already read are skipped. A source with no system id is always
            // read.
            if (firstRead(source.getSystemId())) {
                list.add(SchemaReader.read(source, this, pipe, null));
            }
        }
        return list;
    }

    /**
     * Record the URI of a document to be read: false if a document at that URI was read already
     */
    private boolean firstRead(String uri) {
        if (uri != null) {
            for (String u : read) {
                if (UserDefinedType.isSameURI(u, uri)) {
                    return false;
                }
            }
        }
        // A null URI is not recorded, so a document without a URI is read each time it is met.
        return uri == null || read.add(uri);
    }

    /**
     * Check the target namespace of the documents read, compile them together and add their components
     */
    private String add(List<SchemaDocument> list, String expected) throws SchemaException {
        for (SchemaDocument document : list) {
            // All documents are checked before any is compiled, so a namespace mismatch leaves the
            // configuration unchanged.
            if (mismatch(document, expected) != null) {
                throw new SchemaException(mismatch(document, expected));
            }
        }
        config.addSchema(compile(list));
        // The target namespace of the first document read is returned.
        return list.get(0).getTargetNamespace();
    }

    /**
     * Say why a document does not have the expected target namespace ("##absent" for none), or null if it does
     */
    private static String mismatch(SchemaDocument document, String expected) {
        // A null expected namespace accepts any document. "##absent" is compared as "", so it
        // accepts only a document with no target namespace.
        return expected == null || (expected.equals("##absent") ? "" : expected).equals(document.getTargetNamespace()) ? null
                : "The schema document at " + document.getRoot().getSystemId() + " has target namespace "
                + Err.wrap(document.getTargetNamespace()) + ", not " + Err.wrap(expected);
    }

    /**
     * Compile a schema document that has been read: build its components, fix them up, check
     * them, and add them to the configuration
     * @throws SchemaException if the schema is invalid
     */
    public void validate(SchemaDocument document) throws SchemaException {
        config.addSchema(compile(document));
    }

    /**
     * Build the components of a schema document (xs:schema), and of the documents it includes,
     * imports or redefines, into a new schema, then fix them up and check them. This is the
     * smallest working form of a schema-document compiler: it reads simple types (restriction with
     * facets, list, union), complex types (sequence, choice, all, group references, wildcards,
     * attributes, simple and complex content by extension or restriction), global and local
     * elements and attributes, key, unique and keyref constraints, named model and attribute
     * groups, and notations; xs:include (also of a document with no target namespace), xs:import of
     * a namespace not yet loaded, and xs:redefine of named model groups, each document read once
     * through the configuration's schema URI resolver. XSD 1.1 assertions and type alternatives,
     * and redefinitions of other components, are not read.
     * @throws SchemaException if the schema is invalid
     */
    public PreparedSchema compile(SchemaDocument document) throws SchemaException {
        return compile(List.of(document));
    }

    private PreparedSchema compile(List<SchemaDocument> list) throws SchemaException {
        // Each document is loaded with its includes, imports and redefines, so documents holds the
        // whole set before any component is built.
        for (SchemaDocument document : list) {
            load(document.getRoot(), document.getTargetNamespace());
        }
        Set<String> namespaces = new HashSet<String>(documents.values());
        // A single namespace across all documents gives a SingleNamespaceSchema.
        schema = namespaces.size() == 1 ? new SingleNamespaceSchema(config, namespaces.iterator().next()) : new PreparedSchema(config);
        List<SchemaElement> elements = new ArrayList<SchemaElement>();
        for (SchemaElement document : documents.keySet()) {
            for (SchemaElement e : children(document)) {
                // The children of xs:redefine are flattened in place, as if they were top-level
                // children of the redefining document.
                elements.addAll(e.getLocalName().equals("redefine") ? children(e) : List.of(e));
            }
        }
        for (SchemaElement e : elements) {
            // a component in xs:redefine replaces the model group of that name of the redefined documents
            boolean redefining = e.getParent().getLocalName().equals("redefine");
            // root is the xs:schema element. For a child of xs:redefine that is the grandparent.
            root = redefining ? e.getParent().getParent() : e.getParent();
            targetNamespace = documents.get(root);
            // The original group is already in the schema, because a redefined document is
            // recorded, and so built, before the document that redefines it.
            ModelGroupDefinition old = redefining ? schema.getGroup(name(e)) : null;
            // Only model groups can be redefined. A child of xs:redefine whose name is not an
            // existing group is reported and skipped.
            if (redefining && old == null) {
                error("There is no model group " + Err.wrap(e.getAttribute("name")) + " to redefine", e);
                continue;
            }
            switch (e.getLocalName()) {
                case "simpleType":
                    schema.addComponent(simpleType(e));
                    break;
                case "complexType":
                    schema.addComponent(complexType(e));
                    break;
                case "element":
                    schema.addComponent(element(e, true));
                    break;
                case "attribute":
                    schema.addComponent(attribute(e, true));
                    break;
                case "attributeGroup":
                    AttributeGroupDecl group = new AttributeGroupDecl(config, name(e));
                    group.setLocator(e);
                    attributes(e, group, null);
                    schema.addComponent(group);
                    // Types and global declarations add themselves to components in setName,
                    // attribute and element; groups, notations and attribute groups are added
                    // here.
                    components.add(group);
                    break;
                case "group":
                    ModelGroupDefinition definition = new ModelGroupDefinition(config, e);
                    definition.setModelGroupName(name(e));
                    for (SchemaElement c : children(e)) {
                        definition.addParticle(particle(c));
                    }
                    definition.setRedefinedModelGroupDefinition(old);
                    // Ordinary groups are recorded with null, so only redefining groups match in
                    // the lookup below.
                    redefined.put(e, old);
                    // Under the same name, the redefining group replaces the original in the
                    // schema map.
                    schema.addComponent(definition);
                    components.add(definition);
                    break;
                case "notation":
                    Notation notation = new Notation(config, e);
                    notation.setNotationName(name(e));
                    notation.setNotationPublicId(e.getAttribute("public"));
                    notation.setNotationSystemId(e.getAttribute("system"));
                    schema.addComponent(notation);
                    components.add(notation);
                    break;
                // Other children, such as include, import and unknown elements, build no component
                // here.
                default:
                    break;
            }
        }
        for (Map.Entry<ModelGroupParticle, SchemaElement> ref : groupReferences.entrySet()) {
            StructuredQName name = qName(ref.getValue(), ref.getValue().getAttribute("ref"));
            ModelGroupDefinition g = schema.getGroup(name);
            // A group not defined in these documents may come from a schema loaded earlier into
            // the configuration.
            g = g != null ? g : config.getSuperSchema().getGroup(name);
            // Walk up from the reference. Inside a redefining group of the same name, the
            // reference means the original group. For example, G redefined as (G, x) extends the
            // old G.
            for (SchemaElement a = ref.getValue(); a != null; a = a.getParent()) {
                ModelGroupDefinition old = redefined.get(a);
                if (old != null && old.getModelGroupName().equals(name)) {
                    // a redefining group that refers to itself extends the group it redefines
                    g.setRedefinedModelGroupDefinition(null);
                    g = old;
                }
            }
            // An unknown group is reported, and the particle's target is then set to null.
            if (g == null) {
                error("Unknown model group " + Err.wrap(name.getDisplayName()), ref.getValue());
            }
            ref.getKey().setTarget(g);
        }
        // check makes this schema current again and throws if any error has been counted.
        check(schema, components);
        return schema;
    }

    /**
     * Record a schema document with the target namespace its components take, after the documents
     * that it includes, imports or redefines; a document is read once
     */
    private void load(SchemaElement document, String namespace) throws SchemaException {
        // The URI is recorded first, so a document that includes itself, directly or through a
        // cycle, is not read again.
        firstRead(document.getSystemId());
        for (SchemaElement e : children(document)) {
            // Include and redefine take the including document's namespace. Import takes its
            // namespace attribute, or "" when that is absent.
            boolean include = !e.getLocalName().equals("import");
            String expected = include ? namespace : e.getAttribute("namespace") == null ? "" : e.getAttribute("namespace");
            String location = e.getAttribute("schemaLocation");
            // An import is only followed when the configuration does not yet hold that namespace.
            // Include and redefine are always followed if they have a location.
            if (e.getLocalName().matches("include|import|redefine") && location != null && (include || !config.isSchemaAvailable(expected))) {
                List<SchemaDocument> found = List.of();
                try {
                    found = read(null, e.getSystemId(), new String[]{location}, expected);
                } catch (SchemaException x) {
                    // A failed read is reported at the referring element, and loading continues
                    // with nothing found.
                    error(x.getMessage(), e);
                }
                for (SchemaDocument d : found) {
                    // An included document with no target namespace is accepted without a check.
                    // It is loaded with the includer's namespace, so its components take that
                    // namespace.
                    String mismatch = mismatch(d, include && d.getTargetNamespace().isEmpty() ? null : expected);
                    if (mismatch != null) {
                        error(mismatch, e);
                    } else {
                        load(d.getRoot(), expected);
                    }
                }
            }
        }
        // Recorded after its children, so included and imported documents come first in iteration
        // order.
        documents.put(document, namespace);
    }

    /**
     * Fix up and check components, resolving references against a schema, which becomes the schema
     * being compiled
     * @throws SchemaException if an error was reported
     */
    public void check(PreparedSchema schema, List<? extends UserSchemaComponent> components) throws SchemaException {
        this.schema = schema;
        // Every component is fixed up before any is validated, so validation sees resolved
        // references across components.
        for (UserSchemaComponent c : components) {
            c.fixup(this);
        }
        for (UserSchemaComponent c : components) {
            if (c instanceof ModelGroupDefinition) {
                ((ModelGroupDefinition) c).lookForCycles(new Stack<Object>(), this);
            }
            c.validate(this);
        }
        if (errorCount > 0) {
            throw new SchemaException("The schema is invalid: " + errorCount + " error(s)");
        }
    }

    private static List<SchemaElement> children(SchemaElement e) {
        List<SchemaElement> list = new ArrayList<SchemaElement>();
        for (SchemaElement c : e.getChildren()) {
            // Annotations are dropped, so index 0 of the result is the first meaningful child.
            if (!c.getLocalName().equals("annotation")) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Returns the first child with that local name, annotations included, or null.
     */
    private static SchemaElement child(SchemaElement e, String localName) {
        for (SchemaElement c : e.getChildren()) {
            if (c.getLocalName().equals(localName)) {
                return c;
            }
        }
        return null;
    }

    private StructuredQName name(SchemaElement e) {
        // Global names take the target namespace of the current document, with an empty prefix.
        return new StructuredQName("", targetNamespace, e.getAttribute("name"));
    }

    /**
     * Resolve a lexical QName in the namespace context of an element
     */
    private StructuredQName qName(SchemaElement e, String lexical) throws SchemaException {
        int colon = lexical.indexOf(':');
        String prefix = colon < 0 ? "" : lexical.substring(0, colon);
        String uri = e.getURIForPrefix(prefix, true);
        if (uri == null) {
            error("Undeclared namespace prefix in " + Err.wrap(lexical), e);
            // An undeclared prefix is reported and treated as no namespace, so compilation goes
            // on.
            uri = "";
        }
        SchemaElement top = e;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        // Unqualified names in a document with no targetNamespace take the namespace it was loaded
        // with. Without a record, they stay in no namespace.
        if (uri.isEmpty() && top.getAttribute("targetNamespace") == null) {
            // unqualified names of a document with no target namespace take that of the document including it
            uri = documents.getOrDefault(top, "");
        }
        // With no colon, colon is -1, so substring(0) keeps the whole name.
        return new StructuredQName(prefix, uri, lexical.substring(colon + 1));
    }

    private TypeReference typeReference(SchemaElement e, String lexical) throws SchemaException {
        StructuredQName q = qName(e, lexical);
        // Only a fingerprint is allocated, so the reference can name a type that is not defined
        // yet.
        return new TypeReference(config.getNamePool().allocateFingerprint(q.getURI(), q.getLocalPart()), config, e);
    }

    /**
     * Builds a reference that is already resolved, for an anonymous type that has no name to look
     * up.
     */
    static TypeReference typeReference(SchemaType type, EnterpriseConfiguration config) {
        TypeReference ref = new TypeReference(type.getFingerprint(), config, null);
        ref.setTarget(type);
        return ref;
    }

    private void setName(UserDefinedType type, SchemaElement e) {
        type.setLocator(e);
        // An anonymous type stays unnamed but is still added to components, so it is fixed up and
        // checked.
        if (e.getAttribute("name") != null) {
            StructuredQName q = name(e);
            type.setTypeName(q, config.getNamePool().allocateFingerprint(q.getURI(), q.getLocalPart()));
        }
        components.add(type);
    }

    private UserSimpleType simpleType(SchemaElement e) throws SchemaException {
        // The first non-annotation child is the derivation: list, union or restriction.
        SchemaElement d = children(e).get(0);
        UserSimpleType type;
        if (d.getLocalName().equals("list")) {
            UserListType list = new UserListType(config);
            list.setItemTypeReference(d.getAttribute("itemType") != null ? typeReference(d, d.getAttribute("itemType"))
                    : typeReference(simpleType(child(d, "simpleType")), config));
            list.setDerivationMethod(8);
            type = list;
        } else if (d.getLocalName().equals("union")) {
            UserUnionType union = new UserUnionType(config);
            // Trimming first keeps a leading space from producing an empty token. An absent
            // attribute gives one empty token, which is skipped.
            for (String member : Whitespace.trim(d.getAttribute("memberTypes") == null ? "" : d.getAttribute("memberTypes")).split("\\s+")) {
                if (!member.isEmpty()) {
                    union.addMemberTypeReference(typeReference(d, member));
                }
            }
            // Inline member types follow the named members, in document order.
            for (SchemaElement c : children(d)) {
                union.addMemberTypeReference(typeReference(simpleType(c), config));
            }
            union.setDerivationMethod(4);
            type = union;
        } else {
            // The variety of the base decides which class the restricted type is built as.
            char variety = variety(d, 0);
            type = variety == 'l' ? new UserListType(config) : variety == 'u' ? new UserUnionType(config) : new UserAtomicType(config);
            if (variety == 'u') {
                ((UserUnionType) type).setMemberTypeReferences(null);
            }
            type.setBaseTypeReference(d.getAttribute("base") != null ? typeReference(d, d.getAttribute("base"))
                    : typeReference(simpleType(child(d, "simpleType")), config));
            List<String> enumeration = new ArrayList<String>();
            List<SchemaElement> enumerationElements = new ArrayList<SchemaElement>();
            List<String> patterns = new ArrayList<String>();
            for (SchemaElement f : children(d)) {
                String v = f.getAttribute("value");
                switch (f.getLocalName()) {
                    case "enumeration":
                        enumeration.add(v);
                        enumerationElements.add(f);
                        break;
                    case "pattern":
                        patterns.add(v);
                        break;
                    // An inline base type was already read above, so it is not a facet.
                    case "simpleType":
                        break;
                    default:
                        // Every other child is taken as a facet, and an unknown name throws.
                        type.addFacet(facet(f.getLocalName(), v));
                }
            }
            if (!enumeration.isEmpty()) {
                // All enumerations of one restriction form one facet.
                type.addFacet(new EnumerationFacetSet(enumeration, enumerationElements));
            }
            if (!patterns.isEmpty()) {
                // Patterns of one step become alternatives, each in parentheses so an alternation
                // inside one pattern stays grouped. For example, "a|b" and "c" become "(a|b)|(c)".
                type.addFacet(new PatternFacet(patterns.size() == 1 ? patterns.get(0) : "(" + String.join(")|(", patterns) + ")"));
            }
        }
        setName(type, e);
        return type;
    }

    /**
     * Make the facet with a given name (other than enumeration and pattern) and value
     */
    static Facet facet(String name, String value) throws SchemaException {
        switch (name) {
            case "length":
                return new LengthFacet(value);
            case "minLength":
                return new MinLengthFacet(value);
            case "maxLength":
                return new MaxLengthFacet(value);
            case "whiteSpace":
                return new WhitespaceFacet(value);
            case "minInclusive":
                return new MinInclusiveFacet(value);
            case "maxInclusive":
                return new MaxInclusiveFacet(value);
            case "minExclusive":
                return new MinExclusiveFacet(value);
            case "maxExclusive":
                return new MaxExclusiveFacet(value);
            case "totalDigits":
                return new TotalDigitsFacet(value);
            case "fractionDigits":
                return new FractionDigitsFacet(value);
            case "explicitTimezone":
                return new ExplicitTimezoneFacet(value);
            default:
                // Enumeration and pattern are handled by the caller, so they reach this point as
                // unknown.
                throw new SchemaException("Unknown facet xs:" + name);
        }
    }

    /**
     * Find the variety ('a'tomic, 'l'ist or 'u'nion) of the type that an xs:restriction restricts
     */
    private char variety(SchemaElement restriction, int depth) throws SchemaException {
        String base = restriction.getAttribute("base");
        SchemaElement definition = base == null ? child(restriction, "simpleType") : null;
        StructuredQName q = base == null ? null : qName(restriction, base);
        for (Map.Entry<SchemaElement, String> d : documents.entrySet()) {
            for (SchemaElement e : d.getKey().getChildren()) {
                // The base name is matched against the named top-level simple types of every
                // recorded document, each in its own document's namespace. The last match wins.
                if (q != null && e.getLocalName().equals("simpleType") && q.equals(new StructuredQName("", d.getValue(), e.getAttribute("name")))) {
                    definition = e;
                }
            }
        }
        // Beyond depth 50 the chain, which may be circular, is cut off. A base that is not found
        // in the documents is looked up among the configuration's types, and an unknown base
        // counts as atomic.
        if (definition == null || depth > 50) {
            SchemaType t = q == null ? null : config.getSchemaType(q);
            return t instanceof SimpleType && ((SimpleType) t).isListType() ? 'l'
                    : t instanceof SimpleType && ((SimpleType) t).isUnionType() ? 'u' : 'a';
        }
        SchemaElement d = children(definition).get(0);
        // A restriction of a restriction takes the variety found further down the chain.
        return d.getLocalName().equals("list") ? 'l' : d.getLocalName().equals("union") ? 'u' : variety(d, depth + 1);
    }

    private UserComplexType complexType(SchemaElement e) throws SchemaException {
        UserComplexType type = new UserComplexType(config, e);
        setName(type, e);
        type.setAbstract("true".equals(e.getAttribute("abstract")));
        boolean mixed = "true".equals(e.getAttribute("mixed"));
        SchemaElement body = e;
        for (SchemaElement c : children(e)) {
            // simpleContent or complexContent: its first child, a restriction or extension,
            // supplies the base and the derivation. Particles and attributes are then read from
            // inside it.
            if (c.getLocalName().endsWith("Content")) {
                body = children(c).get(0);
                type.setBaseTypeReference(typeReference(body, body.getAttribute("base")));
                type.setDerivationMethodName(body.getLocalName());
                mixed |= "true".equals(c.getAttribute("mixed"));
                type.setVariety(c.getLocalName().equals("simpleContent") ? 4 : 1);
            }
        }
        for (SchemaElement c : children(body)) {
            if (c.getLocalName().matches("sequence|choice|all|group")) {
                // If several model groups appear, the last one wins.
                type.setParticle(particle(c));
            }
        }
        if (type.getVariety() != 4) {
            // Unless simpleContent set the variety, it follows from mixed and from whether a
            // particle was found.
            type.setVariety(mixed ? 3 : type.getParticle() == null ? 1 : 2);
        }
        attributes(body, type.getAttributeGroup(), type);
        return type;
    }

    /**
     * Read the attributes, attribute group references and attribute wildcard of a type or group
     */
    private void attributes(SchemaElement body, AttributeGroupDecl group, UserComplexType container) throws SchemaException {
        for (SchemaElement c : children(body)) {
            if (c.getLocalName().equals("attribute")) {
                AttributeUse use;
                if (c.getAttribute("ref") != null) {
                    use = new AttributeUse(config, null, qName(c, c.getAttribute("ref")));
                    String fixed = c.getAttribute("fixed");
                    // fixed wins over default; the boolean records which of the two was given.
                    use.setValueConstraint(fixed != null ? fixed : c.getAttribute("default"), fixed != null);
                } else {
                    AttributeDecl decl = attribute(c, false);
                    decl.setContainingComplexType(container);
                    // A local attribute belongs to the type when there is one, otherwise to the
                    // attribute group.
                    decl.setContainingAttributeGroup(container == null ? group : null);
                    use = new AttributeUse(config, decl, null);
                }
                String u = c.getAttribute("use");
                // An absent or "optional" use gives 0.
                use.setUse("required".equals(u) ? 1 : "prohibited".equals(u) ? 2 : 0);
                group.addAttributeUse(use);
            } else if (c.getLocalName().equals("attributeGroup")) {
                group.addGroupReference(qName(c, c.getAttribute("ref")));
            } else if (c.getLocalName().equals("anyAttribute")) {
                group.setAttributeWildcard(new AttributeWildcard(wildcard(c)));
            }
        }
    }

    private AttributeDecl attribute(SchemaElement e, boolean global) throws SchemaException {
        AttributeDecl decl = new AttributeDecl(config, global);
        decl.setLocator(e);
        // The form attribute overrides the attributeFormDefault of the current document's
        // xs:schema.
        String form = e.getAttribute("form") != null ? e.getAttribute("form") : root.getAttribute("attributeFormDefault");
        // A global attribute is always in the target namespace, a local one only when qualified.
        // For example, a local attribute with no form in a schema without attributeFormDefault has
        // no namespace.
        decl.setAttributeName(new StructuredQName("", global || "qualified".equals(form) ? targetNamespace : "",
                e.getAttribute("name")));
        SchemaElement local = child(e, "simpleType");
        if (e.getAttribute("type") != null) {
            decl.setTypeReference(typeReference(e, e.getAttribute("type")));
        } else {
            UserSimpleType type = local == null ? null : simpleType(local);
            if (type != null) {
                type.setContainingDeclaration(decl.getComponentName(), false);
            }
            // With neither a type attribute nor an inline type, the type is anySimpleType.
            decl.setSimpleType(type == null ? AnySimpleType.getInstance() : type);
        }
        if (e.getAttribute("fixed") != null) {
            decl.setFixedValue(new StringValue(e.getAttribute("fixed")));
        }
        decl.setDefaultValue(e.getAttribute("default"));
        decl.setNamespaceResolver(e);
        if (global) {
            // Only global declarations are added to components; local ones are reached through
            // their container.
            components.add(decl);
        }
        return decl;
    }

    private ElementDecl element(SchemaElement e, boolean global) throws SchemaException {
        ElementDecl decl = new ElementDecl(config, global);
        decl.setLocator(e);
        String form = e.getAttribute("form") != null ? e.getAttribute("form") : root.getAttribute("elementFormDefault");
        decl.setElementName(new StructuredQName("", global || "qualified".equals(form) ? targetNamespace : "",
                e.getAttribute("name")));
        decl.setNillable("true".equals(e.getAttribute("nillable")));
        decl.setAbstract("true".equals(e.getAttribute("abstract")));
        String fixed = e.getAttribute("fixed");
        // fixed wins over default, as for attributes.
        decl.setValueConstraint(fixed != null ? fixed : e.getAttribute("default"), fixed != null);
        if (e.getAttribute("type") != null) {
            decl.setTypeReference(typeReference(e, e.getAttribute("type")));
        }
        for (SchemaElement c : children(e)) {
            String kind = c.getLocalName();
            // A simpleType or complexType child gives the element's type. Every other child is
            // taken as an identity constraint.
            if (kind.endsWith("Type")) {
                UserDefinedType type = kind.equals("simpleType") ? simpleType(c) : complexType(c);
                type.setContainingDeclaration(decl.getComponentName(), true);
                decl.setTypeReference(typeReference(type, config));
            } else {
                // Anything that is neither key nor unique is built as a KeyRef.
                IdentityConstraint ic = kind.equals("key") ? new Key() : kind.equals("unique") ? new Unique() : new KeyRef();
                ic.setConfiguration(config);
                ic.setLocator(c);
                ic.setConstraintName(name(c));
                if (ic instanceof KeyRef) {
                    ((KeyRef) ic).setRefer(qName(c, c.getAttribute("refer")));
                }
                for (SchemaElement x : children(c)) {
                    String xpath = x.getAttribute("xpath");
                    String ns = x.getAttribute("xpathDefaultNamespace") == null ? "" : x.getAttribute("xpathDefaultNamespace");
                    if (x.getLocalName().equals("selector")) {
                        ic.setSelector(new IdentitySelector(config, xpath, x, ns));
                    } else {
                        ic.addField(new IdentityField(config, xpath, x, ns));
                    }
                }
                decl.addIdentityConstraint(ic);
                // Constraints on local elements are also registered in the schema under their
                // global name.
                schema.addComponent(ic);
            }
        }
        if (global) {
            components.add(decl);
        }
        return decl;
    }

    private Particle particle(SchemaElement c) throws SchemaException {
        Particle p = new Particle();
        switch (c.getLocalName()) {
            case "element":
                // A reference stays a name until Particle.fixup resolves it.
                p.setTerm(c.getAttribute("ref") != null ? qName(c, c.getAttribute("ref")) : element(c, false));
                break;
            case "any":
                p.setTerm(wildcard(c));
                break;
            case "group":
                // The particle is replaced by a group reference, whose target compile sets once
                // all groups exist.
                p = new ModelGroupParticle(config, c);
                groupReferences.put((ModelGroupParticle) p, c);
                break;
            default:
                ModelGroup group = new ModelGroup(config, c.getLocalName());
                group.setLocator(c);
                for (SchemaElement x : children(c)) {
                    group.addParticle(particle(x));
                }
                p.setTerm(group);
        }
        String min = c.getAttribute("minOccurs");
        String max = c.getAttribute("maxOccurs");
        // Both limits default to 1, and "unbounded" gives -1. A value that is not a number throws
        // NumberFormatException.
        p.setOccurrences(min == null ? 1 : Integer.parseInt(min.trim()),
                max == null ? 1 : max.trim().equals("unbounded") ? -1 : Integer.parseInt(max.trim()));
        return p;
    }

    private Wildcard wildcard(SchemaElement c) {
        // The defaults are ##any and strict.
        String ns = c.getAttribute("namespace") == null ? "##any" : Whitespace.trim(c.getAttribute("namespace")).toString();
        String process = c.getAttribute("processContents") == null ? "strict" : c.getAttribute("processContents");
        Set<String> namespaces = new HashSet<String>();
        for (String token : ns.split("\\s+")) {
            // ##targetNamespace and ##other both contribute the target namespace, and ##local
            // contributes "".
            namespaces.add(token.equals("##targetNamespace") || token.equals("##other") ? targetNamespace
                    : token.equals("##local") ? "" : token);
        }
        if (ns.equals("##other")) {
            // For ##other the set also holds "", and the flag passed below is true.
            namespaces.add("");
        }
        // ##any gives a null set.
        return new Wildcard(ns.equals("##any") ? null : namespaces, ns.equals("##other"), process);
    }
}
