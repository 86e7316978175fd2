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
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import net.sf.saxon.om.Sequence;

public class XPathContextMinor implements XPathContext {

    /**
     * Unlike Saxon, this stub throws XPDY0002 whenever the current iterator cannot report its own
     * length. Saxon works out the context size for any focus.
     */
    protected Controller controller;
    protected XPathContextMajor.ThreadManager threadManager;
    protected FocusIterator currentIterator;
    protected GroupIterator currentGroupIterator;
    protected RegexIterator currentRegexIterator;
    protected SequenceReceiver receiver;
    protected XPathContext caller;

    public Controller getController() {
        return controller;
    }

    public XPathContextMajor.ThreadManager getThreadManager() {
        return threadManager;
    }

    public FocusIterator getCurrentIterator() {
        return currentIterator;
    }

    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    public int getLast() throws XPathException {
        if (currentIterator instanceof LastPositionFinder) {
            return ((LastPositionFinder) currentIterator).getLength();
        }
        throw new XPathException("The context size is not known", "XPDY0002");
    }

    public GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }

    public RegexIterator getCurrentRegexIterator() {
        return currentRegexIterator;
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    protected Sequence[] stackFrame = new Sequence[0];

    public XPathContextMinor newMinorContext() {
        XPathContextMinor c = copyTo(new XPathContextMinor());
        c.currentGroupIterator = currentGroupIterator;
        c.currentRegexIterator = currentRegexIterator;
        return c;
    }

    public XPathContextMajor newContext() {
        return copyTo(new XPathContextMajor());
    }

    private <T extends XPathContextMinor> T copyTo(T c) {
        c.controller = controller;
        c.threadManager = threadManager;
        c.currentIterator = currentIterator;
        c.receiver = receiver;
        c.stackFrame = stackFrame;
        c.caller = this;
        return c;
    }

    public XPathContext getCaller() {
        return caller;
    }

    public XPathContext newCleanContext() {
        return new XPathContextMajor(controller);
    }

    public void setCurrentIterator(FocusIterator iterator) {
        currentIterator = iterator;
    }

    public int getImplicitTimezone() {
        return ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
    }

    public Sequence evaluateLocalVariable(int slot) {
        return stackFrame[slot];
    }

    /**
     * The frame grows on demand to slot + 1 entries. In Saxon, the frame size is fixed in advance
     * by the slot manager.
     */
    public void setLocalVariable(int slot, Sequence value) {
        if (slot >= stackFrame.length) {
            stackFrame = Arrays.copyOf(stackFrame, slot + 1);
        }
        stackFrame[slot] = value;
    }
}
