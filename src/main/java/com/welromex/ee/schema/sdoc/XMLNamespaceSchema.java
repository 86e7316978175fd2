/*
 * Builds a one-namespace schema for the XML namespace holding four global attribute declarations:
 * xml:lang, xml:space, xml:base and xml:id. Only xml:space gets a type made here, an atomic type
 * that restricts a built-in base with an enumeration of "default" and "preserve". The other three
 * use built-in types directly. The names and types arrays are paired by index, so they must keep
 * the same length and order.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;

import java.util.Arrays;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * The built-in schema for the XML namespace: the attributes xml:lang, xml:space, xml:base and xml:id
 */
public class XMLNamespaceSchema {

    /**
     * Build the schema for the XML namespace
     */
    public static PreparedSchema buildSchema(EnterpriseConfiguration config) throws SchemaException {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceConstant.XML);
        UserAtomicType space = new UserAtomicType(config);
        space.setBaseTypeReference(new TypeReference(559, config, null));
        EnumerationFacetSet values = new EnumerationFacetSet(Arrays.asList("default", "preserve"));
        try {
            // The enumeration strings are fixed up against the same built-in type that space takes
            // as its base, using the configuration's conversion rules. A ValidationException from
            // that step is rethrown as a SchemaException, so callers see a single exception type.
            values.fixup((SimpleType) BuiltInType.getSchemaType(559), config.getConversionRules());
        } catch (ValidationException e) {
            throw new SchemaException(e);
        }
        space.addFacet(values);
        String[] names = {"lang", "space", "base", "id"};
        SimpleType[] types = {(SimpleType) BuiltInType.getSchemaTypeByLocalName("language"), space,
                (SimpleType) BuiltInType.getSchemaType(529), (SimpleType) BuiltInType.getSchemaType(560)};
        for (int i = 0; i < names.length; i++) {
            AttributeDecl decl = new AttributeDecl(config, true);
            decl.setAttributeName(new StructuredQName("xml", NamespaceConstant.XML, names[i]));
            decl.setSimpleType(types[i]);
            // This identity check picks out the one declaration whose type is the space type built
            // above, so that type is tied to the declaration that uses it.
            if (types[i] == space) {
                space.setContainingDeclaration(decl.getComponentName(), false);
            }
            schema.addComponent(decl);
        }
        return schema;
    }
}
