// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

public interface LocalBinding extends Binding {

    void setSlotNumber(int slot);

    void setIndexedVariable();
}
