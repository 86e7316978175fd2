// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    public static class ThreadManager {
    }

    XPathContextMajor() {
    }

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
    }

    public static XPathContextMajor newThreadContext(XPathContextMinor prev) {
        XPathContextMajor c = new XPathContextMajor();
        c.controller = prev.controller;
        c.threadManager = prev.threadManager;
        c.receiver = prev.receiver;
        c.stackFrame = prev.stackFrame.clone();
        return c;
    }

    public void setCurrentGroupIterator(GroupIterator iterator) {
        currentGroupIterator = iterator;
    }

    public void setCurrentRegexIterator(RegexIterator iterator) {
        currentRegexIterator = iterator;
    }

    public void openStackFrame(SlotManager map) {
        stackFrame = new Sequence[map.getNumberOfVariables()];
    }
}
