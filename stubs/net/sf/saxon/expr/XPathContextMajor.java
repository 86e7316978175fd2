// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.Arrays;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    private TailCallLoop.TailCallInfo tailCallInfo;

    public static class ThreadManager {
    }

    XPathContextMajor() {
    }

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
        threadManager = controller.getThreadManager();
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

    public TailCallLoop.TailCallInfo getTailCallInfo() {
        return tailCallInfo;
    }

    public void requestTailCall(TailCallLoop.TailCallInfo info) {
        tailCallInfo = info;
    }

    /**
     * Empty body: the component is dropped, whereas Saxon's XPathContextMajor stores it as the
     * current component.
     */
    public void setCurrentComponent(Component component) {
    }

    /**
     * Empty body: the rule is dropped, whereas Saxon keeps it as the current template rule for
     * later lookup.
     */
    public void setCurrentTemplateRule(TemplateRule rule) {
    }

    public void setStackFrame(SlotManager map, Sequence[] variables) {
        stackFrame = Arrays.copyOf(variables, Math.max(variables.length, map.getNumberOfVariables()));
    }

    public void openStackFrame(SlotManager map) {
        stackFrame = new Sequence[map.getNumberOfVariables()];
    }
}
