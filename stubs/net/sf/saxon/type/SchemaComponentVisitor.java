// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public interface SchemaComponentVisitor {

    void visitSchemaComponent(SchemaComponent component) throws XPathException;
}
