// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;

public interface SimpleType extends SchemaType {

    boolean isListType();

    boolean isUnionType();

    boolean isNamespaceSensitive();

    SchemaType getBuiltInBaseType();

    int getWhitespaceAction();

    ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, ConversionRules rules);

    AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException;
}
