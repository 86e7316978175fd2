// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.Sequence;

public interface XPathContext {

    Controller getController();

    XPathContextMajor.ThreadManager getThreadManager();

    FocusIterator getCurrentIterator();

    Item getContextItem();

    int getLast() throws XPathException;

    GroupIterator getCurrentGroupIterator();

    RegexIterator getCurrentRegexIterator();

    SequenceReceiver getReceiver();

    void setReceiver(SequenceReceiver receiver);

    Configuration getConfiguration();

    XPathContextMinor newMinorContext();

    void setCurrentIterator(FocusIterator iterator);

    XPathContextMajor newContext();

    XPathContext getCaller();

    XPathContext newCleanContext();

    int getImplicitTimezone();

    Sequence evaluateLocalVariable(int slot);

    void setLocalVariable(int slot, Sequence value);
}
