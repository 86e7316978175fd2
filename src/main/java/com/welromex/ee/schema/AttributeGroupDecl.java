package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A set of attribute uses with an optional wildcard: a named attribute group, or (unnamed) the
 * attributes of a complex type. The uses of included groups count unless one of the same name is
 * declared here.
 */
public class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private final StructuredQName name;
    private final List<AttributeUse> uses = new ArrayList<AttributeUse>();
    private final List<StructuredQName> groupReferences = new ArrayList<StructuredQName>();
    private final List<AttributeGroupDecl> groups = new ArrayList<AttributeGroupDecl>();
    private AttributeWildcard wildcard;
    /**
     * Both maps are built together on the first call of getDeclaredAttributes and then kept, so
     * uses or groups added later are not reflected.
     */
    private IntHashMap<AttributeUse> declaredAttributes;
    private IntToIntMap counterMap;

    /**
     * Create an attribute group; the name is null for the attributes of a complex type
     */
    public AttributeGroupDecl(EnterpriseConfiguration config, StructuredQName name) {
        setConfiguration(config);
        this.name = name;
    }

    /**
     * Get the name of the group, or null
     */
    public StructuredQName getComponentName() {
        return name;
    }

    /**
     * Add an attribute use declared in this group
     */
    public void addAttributeUse(AttributeUse use) {
        uses.add(use);
    }

    /**
     * Add a reference to a named attribute group, resolved at fixup
     */
    public void addGroupReference(StructuredQName groupName) {
        groupReferences.add(groupName);
    }

    /**
     * Include the uses and wildcard of another group
     */
    public void addAttributeGroup(AttributeGroupDecl group) {
        groups.add(group);
    }

    /**
     * Set this group's own attribute wildcard
     */
    public void setAttributeWildcard(AttributeWildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the wildcard: this group's own, else that of the first included group having one
     */
    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws MissingComponentException {
        // The loop runs only while this group has no wildcard of its own; otherwise the first
        // included group, in the order added, that has one wins.
        for (int i = 0; wildcard == null && i < groups.size(); i++) {
            AttributeWildcard w = groups.get(i).getAttributeWildcard(compiler);
            if (w != null) {
                return w;
            }
        }
        return wildcard;
    }

    /**
     * Get the attribute uses of this group and the included groups, by fingerprint of the name
     */
    public IntHashMap<AttributeUse> getDeclaredAttributes() {
        if (declaredAttributes == null) {
            counterMap = new IntToIntMap();
            declaredAttributes = new IntHashMap<AttributeUse>();
            // Gathering starts with this group, so its own uses take precedence over included uses
            // of the same name.
            gather(this);
        }
        return declaredAttributes;
    }

    private void gather(AttributeGroupDecl group) {
        for (AttributeUse use : group.uses) {
            StructuredQName n = use.getTargetComponentName();
            int fp = getConfiguration().getNamePool().allocateFingerprint(n.getURI(), n.getLocalPart());
            // The first use gathered for a fingerprint wins: this group's before the included
            // ones, and earlier groups before later ones, depth first.
            if (declaredAttributes.get(fp) == null) {
                declaredAttributes.put(fp, use);
                // Indexes follow first-seen order: uses a and b here, with b and c in an included
                // group, give a=0, b=1, c=2.
                counterMap.put(fp, counterMap.size());
            }
        }
        for (AttributeGroupDecl g : group.groups) {
            gather(g);
        }
    }

    /**
     * Get the map from the fingerprint of each declared attribute to its index 0..n-1
     */
    public IntToIntMap getCounterMap() {
        getDeclaredAttributes();
        return counterMap;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A group reached again while its fixup is still under way (status 2) reports success, so
        // circular group references end; status 4 records an earlier failure.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        for (StructuredQName ref : groupReferences) {
            // A reference is looked up first in the schema being compiled, then in the
            // configuration's super schema.
            AttributeGroupDecl g = compiler.getSchema() == null ? null : compiler.getSchema().getAttributeGroup(ref);
            g = g != null ? g : compiler.getConfiguration().getSuperSchema().getAttributeGroup(ref);
            if (g == null) {
                compiler.error("Unknown attribute group " + Err.wrap(ref.getDisplayName()), this);
            }
            // The group is added only when it was found and fixed up. A missing group makes the
            // result false but does not stop the loop, so every unknown reference is reported.
            ok &= g != null && g.fixup(compiler) && groups.add(g);
        }
        // References are consumed here; from now on only the resolved groups remain.
        groupReferences.clear();
        for (AttributeUse use : uses) {
            ok &= use.fixup(compiler);
        }
        // Status 3 records success and 4 failure, which later calls return at once.
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Check the attribute declarations; in XSD 1.0 at most one may have type xs:ID
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = fixup(compiler);
        int ids = 0;
        for (AttributeUse use : uses) {
            // After the first failure, later uses are neither validated nor counted as IDs.
            ok = ok && use.getTarget().validate(compiler);
            // Prohibited uses do not count towards the ID limit.
            ids += ok && !use.isProhibited() && use.getTarget().getSimpleType().isIdType() ? 1 : 0;
        }
        // The limit applies only when the language version is 10, XSD 1.0; other versions allow
        // several ID attributes.
        if (ids > 1 && compiler.getLanguageVersion() == 10) {
            compiler.error("An element may have at most one attribute of type xs:ID", this);
            ok = false;
        }
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeGroup");
        // a complex type's unnamed group gets an id too: the types derived from it by extension refer to it
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (name != null) {
            serializer.emitAttribute("name", name.getLocalPart());
            serializer.emitAttribute("targetNamespace", name.getURI());
        }
        for (AttributeUse use : uses) {
            use.serialize(serializer);
        }
        for (AttributeGroupDecl g : groups) {
            serializer.startElement("attributeGroup");
            // Included groups are written only as references to their ids, not with their
            // contents.
            serializer.emitAttribute("ref", serializer.getId(g, false));
            serializer.endElement();
        }
        if (wildcard != null) {
            wildcard.getWildcard().serialize(serializer);
        }
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the argument is used as the property name.
                String key = arguments[0].head().getStringValue();
                // Any other property name, and name or target namespace asked of an unnamed group,
                // gives the empty sequence.
                return key.equals("class") ? new StringValue("Attribute Group Definition")
                        : key.equals("name") && name != null ? new StringValue(name.getLocalPart())
                        : key.equals("target namespace") && name != null ? new AnyURIValue(name.getURI())
                        : EmptySequence.getInstance();
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
