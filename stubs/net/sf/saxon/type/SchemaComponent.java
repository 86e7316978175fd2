// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;

public interface SchemaComponent {

    SpecificFunctionType COMPONENT_FUNCTION_TYPE = new SpecificFunctionType();

    Function getComponentAsFunction();
}
