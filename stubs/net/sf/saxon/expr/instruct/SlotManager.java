// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.om.StructuredQName;

public class SlotManager {

    private final List<StructuredQName> variableMap = new ArrayList<StructuredQName>();

    public int allocateSlotNumber(StructuredQName name) {
        variableMap.add(name);
        return variableMap.size() - 1;
    }

    public int getNumberOfVariables() {
        return variableMap.size();
    }
}
