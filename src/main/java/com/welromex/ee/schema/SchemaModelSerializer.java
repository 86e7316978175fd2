package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;

/**
 * Writes the components of the super-schema as schema-component-model XML events. Each component
 * gets an id, by which others refer to it; components referred to but not written in place
 * (anonymous types, keys) are written at the end. Built-in types are referred to as "#local-name".
 */
public class SchemaModelSerializer {

    /**
     * The namespace of the schema-component-model vocabulary
     */
    public static final String NAMESPACE = "http://ns.welromex.com/schema-component-model";

    private final EnterpriseConfiguration config;
    private final Receiver out;
    /**
     * Keyed by identity, so two distinct components that are equal still get separate ids; the map
     * never shrinks, so an id is never reused.
     */
    private final Map<Object, String> ids = new IdentityHashMap<Object, String>();
    /**
     * Identity-based like the id map: marks components whose element has been started, so they are
     * neither written again nor queued.
     */
    private final Set<Object> serialized = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Components referred to before being written, in the order first referred to; drained at the
     * end of serialize.
     */
    private final List<Object> pending = new ArrayList<Object>();
    /**
     * The element start is buffered so attributes and namespaces can still be added after
     * startElement; flush sends it on the next startElement or endElement.
     */
    private String pendingElement;
    private final List<String> pendingAttributes = new ArrayList<String>();
    private final List<NamespaceBinding> pendingNamespaces = new ArrayList<NamespaceBinding>();

    /**
     * Create a serializer writing the configuration's components to a receiver
     */
    public SchemaModelSerializer(EnterpriseConfiguration config, Receiver out) {
        this.config = config;
        this.out = out;
    }

    /**
     * Write the whole super-schema as one document
     */
    public void serialize() throws XPathException {
        PreparedSchema schema = config.getSuperSchema();
        out.open();
        out.startDocument(0);
        startElement("schema");
        List<Iterator<?>> all = new ArrayList<Iterator<?>>();
        all.add(schema.iterateTypes());
        all.add(schema.iterateAttributeDeclarations());
        all.add(schema.iterateElementDeclarations());
        all.add(schema.iterateAttributeGroups());
        all.add(schema.iterateModelGroups());
        all.add(schema.iterateNotations());
        all.add(schema.iterateIdentityConstraints());
        for (Iterator<?> it : all) {
            while (it.hasNext()) {
                write(it.next());
            }
        }
        // Writing a pending component can queue further ones (its base, an anonymous content
        // type), hence a loop until the list is empty rather than one pass.
        while (!pending.isEmpty()) {
            write(pending.remove(0));
        }
        endElement();
        out.endDocument();
        out.close();
    }

    private void write(Object component) throws XPathException {
        // A queued component may have been written in place since it was queued; skipping it keeps
        // each id defined once.
        if (!serialized.contains(component)) {
            ((SerializableSchemaComponent) component).serialize(this);
        }
    }

    /**
     * Get the id of a component: with define set, the component is being written here; otherwise it
     * is referred to, and will be written at the end if it is not written elsewhere
     */
    public String getId(Object component, boolean define) {
        String id = ids.get(component);
        if (id == null) {
            // Ids count up in the order components are first asked for: the third distinct
            // component gets "C2".
            id = "C" + ids.size();
            ids.put(component, id);
        }
        // Defining marks the component as written before its body is emitted, so references made
        // from inside its own body do not queue it.
        if (define) {
            serialized.add(component);
        } else if (!serialized.contains(component) && !pending.contains(component)) {
            pending.add(component);
        }
        return id;
    }

    /**
     * Record that a component is being written here
     */
    public void setIsSerialized(Object component) {
        serialized.add(component);
    }

    /**
     * Get the reference to a type: "#local-name" for a built-in type, the id of a user type
     */
    public String getTypeLink(SchemaType type) {
        // Built-in types are never written as components; they are referred to by name only, e.g.
        // "#decimal".
        return type instanceof UserDefinedType ? getId(type, false) : "#" + type.getName();
    }

    /**
     * Write the attributes common to simple and complex types: id, name, base and derivation method
     */
    void emitTypeHeader(UserDefinedType type) {
        // Defined here with define set, so the type is not queued as pending.
        emitAttribute("id", getId(type, true));
        // Anonymous types get neither name nor targetNamespace.
        if (!type.isAnonymousType()) {
            emitAttribute("name", type.getName());
            emitAttribute("targetNamespace", type.getTargetNamespace());
        }
        // Referring to a user-defined base queues it for writing at the end unless it is written
        // elsewhere.
        emitAttribute("base", getTypeLink(type.getBaseType()));
        // Only 2, 1 and 4 have their own names; every other derivation code is written as "list".
        emitAttribute("derivationMethod", type.getDerivationMethod() == 2 ? "extension"
                : type.getDerivationMethod() == 1 ? "restriction" : type.getDerivationMethod() == 4 ? "union" : "list");
    }

    /**
     * Start an element of the vocabulary; its attributes follow
     */
    public void startElement(String name) throws XPathException {
        // Sends the previous element's start tag, with its attributes, before a new element
        // becomes the pending one.
        flush();
        pendingElement = name;
    }

    /**
     * Add an attribute to the element just started
     */
    public void emitAttribute(String name, String value) {
        // Kept as a flat list of name, value pairs; flush reads it two entries at a time.
        pendingAttributes.add(name);
        pendingAttributes.add(value);
    }

    /**
     * Declare the namespaces of a namespace context on the element just started
     */
    public void emitNamespaceContext(NamespaceResolver resolver) {
        // Passing true maps the empty prefix to the default namespace.
        for (Iterator<String> it = resolver.iteratePrefixes(); it.hasNext(); ) {
            String prefix = it.next();
            pendingNamespaces.add(new NamespaceBinding(prefix, resolver.getURIForPrefix(prefix, true)));
        }
    }

    /**
     * End the element last started
     */
    public void endElement() throws XPathException {
        // Flushing first means an element with no children still gets its start tag before its end
        // tag.
        flush();
        out.endElement();
    }

    /**
     * Write a typed value as a sequence of item elements with their type and value
     */
    public void emitTypedValue(AtomicSequence value) throws XPathException {
        UnfailingIterator it = value.iterate();
        // The iterator returns null at the end; an empty sequence writes no item elements.
        for (Item item = it.next(); item != null; item = it.next()) {
            startElement("item");
            emitAttribute("type", getTypeLink(((AtomicValue) item).getItemType()));
            emitAttribute("value", item.getStringValue());
            endElement();
        }
    }

    private void flush() throws XPathException {
        if (pendingElement != null) {
            // Elements are in NAMESPACE with prefix "scm"; attributes are in no namespace.
            out.startElement(new FingerprintedQName("scm", NAMESPACE, pendingElement), Untyped.getInstance(),
                    ExplicitLocation.UNKNOWN_LOCATION, 0);
            for (NamespaceBinding b : pendingNamespaces) {
                // The Receiver takes namespaces and attributes only between startElement and
                // startContent, which is why the element is buffered until they are all known.
                out.namespace(b, 0);
            }
            for (int i = 0; i < pendingAttributes.size(); i += 2) {
                out.attribute(new FingerprintedQName("", "", pendingAttributes.get(i)), BuiltInAtomicType.UNTYPED_ATOMIC,
                        pendingAttributes.get(i + 1), ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
            // No more attributes or namespaces can be added to this element after startContent.
            out.startContent();
            // Clearing makes a second flush with no new startElement do nothing.
            pendingElement = null;
            pendingNamespaces.clear();
            pendingAttributes.clear();
        }
    }
}
