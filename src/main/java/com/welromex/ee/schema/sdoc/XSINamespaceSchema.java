/*
 * Builds a one-namespace schema for the XSI namespace with four global attribute declarations:
 * xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation. Three of them take
 * built-in types. xsi:schemaLocation takes a list type whose item type is the same built-in type
 * that xsi:noNamespaceSchemaLocation uses.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserListType;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * The built-in schema for the XSI namespace: the attributes xsi:type, xsi:nil, xsi:schemaLocation
 * and xsi:noNamespaceSchemaLocation
 */
public class XSINamespaceSchema {

    /**
     * Build the schema for the XSI namespace
     */
    public static PreparedSchema buildSchema(EnterpriseConfiguration config) throws SchemaException {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceConstant.SCHEMA_INSTANCE);
        UserListType uris = new UserListType(config);
        uris.setItemTypeReference(new TypeReference(529, config, null));
        String[] names = {"type", "nil", "schemaLocation", "noNamespaceSchemaLocation"};
        // Each types[i] is the type of the attribute named by names[i], so both arrays must keep
        // the same order.
        SimpleType[] types = {(SimpleType) BuiltInType.getSchemaType(530), (SimpleType) BuiltInType.getSchemaType(514),
                uris, (SimpleType) BuiltInType.getSchemaType(529)};
        for (int i = 0; i < names.length; i++) {
            AttributeDecl decl = new AttributeDecl(config, true);
            decl.setAttributeName(new StructuredQName("xsi", NamespaceConstant.SCHEMA_INSTANCE, names[i]));
            decl.setSimpleType(types[i]);
            schema.addComponent(decl);
        }
        // The list type is tied to the xsi:schemaLocation declaration by building its qualified
        // name again here rather than reading it from that declaration, so this name must match
        // the one the loop builds.
        uris.setContainingDeclaration(new StructuredQName("xsi", NamespaceConstant.SCHEMA_INSTANCE, "schemaLocation"), false);
        return schema;
    }
}
