// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class DynamicQueryContext {

    private Item contextItem;

    public DynamicQueryContext(Configuration config) {
    }

    public Item getContextItem() {
        return contextItem;
    }

    public void setContextItem(Item item) {
        contextItem = item;
    }

    /**
     * An empty body here, whereas the library passes these settings to the controller.
     */
    public void initializeController(Controller controller) throws XPathException {
    }
}
