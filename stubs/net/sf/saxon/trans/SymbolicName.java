// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SymbolicName {

    private final StructuredQName name;

    /**
     * The component kind is dropped here, unlike Saxon, which keeps it.
     */
    public SymbolicName(int kind, StructuredQName name) {
        this(name);
    }

    public SymbolicName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public static class F extends SymbolicName {

        private final int arity;

        public F(StructuredQName name, int arity) {
            super(name);
            this.arity = arity;
        }

        public int getArity() {
            return arity;
        }
    }
}
