package com.welromex.ee.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A schema component that can be written as schema-component-model XML
 */
public interface SerializableSchemaComponent extends SchemaComponent {

    /**
     * Called by SchemaModelSerializer only for components not yet marked as written.
     */
    void serialize(SchemaModelSerializer serializer) throws XPathException;
}
