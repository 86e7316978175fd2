package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.ForkAdjunct;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * This class subclasses ForEachAction to take advantage of its selection mechanism.
 * It is used when the groups, identified by their grouping keys, can be constructed in parallel
 * (group-by), and for group-adjacent, where each new key starts a group.
 */
public class ForEachGroupParallelAction extends ForEachAction {

    /**
     * Groups found so far, keyed by the comparison form of the grouping key so that values equal
     * under the collation and timezone rules share one group.
     */
    private HashMap<List<AtomicMatchKey>, GroupInfo> groups = new HashMap<List<AtomicMatchKey>, GroupInfo>();
    /**
     * Groups in order of first appearance; close() emits their output in this order.
     */
    private List<GroupInfo> groupList = new ArrayList<GroupInfo>();
    /**
     * Sequence numbers given to groups as they are created, starting at 1.
     */
    private int groupSequence = 1;
    private XPathContext populationContext;
    private StringCollator collator;
    private int implicitTimezone;
    /**
     * Non-null only between the start and end of a selected parent node; a second selection inside
     * that span is rejected by getGroupingKey.
     */
    private Feed currentItemFeed;
    private boolean compositeKeys;
    private final boolean adjacent;
    /**
     * Last selected node; the filter closures read this field when they run, not a value captured
     * when the filter was made.
     */
    private NodeInfo anchorNode;

    private static class GroupInfo {
        public XPathContext bodyContext;
        public Feed feed;
        public SequenceOutputter outputter;
        public List<Watch> watchList;
    }

    public ForEachGroupParallelAction(WatchManager watchManager, ForEachGroup expression, Feed result, XPathContext context) {
        super(watchManager, expression, result, context);
        populationContext = context.newMinorContext();
        collator = expression.getCollation();
        implicitTimezone = context.getImplicitTimezone();
        compositeKeys = expression.isComposite();
        adjacent = expression.getAlgorithm() == ForEachGroup.GROUP_ADJACENT;
    }

    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        populationContext.setCurrentIterator(new ManualIterator());
    }

    private AtomicArray getGroupingKey(Item node, List<AtomicMatchKey> comparisonKey) throws XPathException {
        if (currentItemFeed != null) {
            // A nested selected node would need a second current feed, which this class cannot
            // track.
            throw new XPathException("xsl:for-each-group can't handle overlapping (crawling) nodes");
        }
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();

        ForEachGroup feg = ((ForEachGroup) getExpression());
        Expression groupingKey = feg.getGroupingKey();
        SequenceIterator iter = groupingKey.iterate(populationContext);
        AtomicArray key = new AtomicArray(iter);
        for (AtomicValue val : key) {
            // Comparison keys line up with the atomic key by index; startSelectedParentNode relies
            // on this when it picks distinctKeys.
            comparisonKey.add(val.getXPathComparable(false, collator, implicitTimezone));
        }
        return key;
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
    throws XPathException {

        List<AtomicMatchKey> comparisonKey = new ArrayList<AtomicMatchKey>();
        AtomicArray key = getGroupingKey(node, comparisonKey);
        anchorNode = node;

        // calculate the set of keys that will be evaluated
        List<List<AtomicMatchKey>> separateKeys;  // set of separate keys under composite grouping
        List<AtomicValue> distinctKeys = null;  // grouping key values corresponding to separateKeys
        // A composite key forms one group from the whole sequence. Otherwise each distinct value
        // forms its own group.
        if (compositeKeys) {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(1);
            separateKeys.add(comparisonKey);

        } else {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(comparisonKey.size());
            distinctKeys = new ArrayList<AtomicValue>();
            // Duplicate values in one node's key are dropped, so a node joins a given group only
            // once. For example, keys (a, b, a) give the groups a and b.
            Set<AtomicMatchKey> duplicates = new HashSet<AtomicMatchKey>(separateKeys.size());
            int k = 0;
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    // not a duplicate
                    List<AtomicMatchKey> singleKey = new ArrayList<AtomicMatchKey>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                    // k counts every value, including duplicates, so the AtomicValue taken here
                    // matches oneKey.
                    distinctKeys.add(key.itemAt(k));
                }
                k++;
            }
        }

        Receiver result = null;
        List<Feed> groupFeeds = new ArrayList<Feed>();
        int k = 0;
        for (List<AtomicMatchKey> groupingKey : separateKeys) {
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;
            // Every start has a matching pop below; watches created while the scope is open are
            // kept as the group's watchList for a new group only.
            getWatchManager().startGroupingScope();
            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            } else {
                ((ManualGroupIterator) gp.bodyContext.getCurrentGroupIterator()).appendToCurrentGroup(node);
            }
            if (isActionConsuming()) {
                if (newGroup) {
                    ItemFeed toOutputter = new ForkAdjunct.FeedToOutputter(gp.outputter, getResult(), getContext());
                    Feed thisFeed = new NoOpenOrCloseFeed(toOutputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);

                    // We may have created a watch this way, but what we want (perhaps conditional on knowing the Z-index) is
                    // to insert a test "M(node)" into the remaining stream.
                    // Unfortunately some patterns like TreatFn are approximate, so we need to check the end result of the
                    // pattern against the full anchored pattern using the matchesBeneathAnchor() method.
                    final Pattern pattern = watch.getSelection();
                    Feed actionFeed = watch.getAction();

                    // An anchor pattern needs no further check. Other patterns may be approximate,
                    // so each item is checked against the full pattern beneath anchorNode.
                    if (pattern instanceof AnchorPattern) {
                        gp.feed = actionFeed;
                        gp.feed.open(getTerminator());

                    } else {
                        FilteringFeed.Filter filter = new FilteringFeed.Filter() {
                            public int matches(Item item, int position) throws XPathException {
                                return pattern.matchesBeneathAnchor((NodeInfo) item, anchorNode, bodyContext) ? 1 : 0;
                            }
                        };
                        // The watch opens and closes the action; the filter only passes items on.
                        gp.feed = new FilteringFeed(new NoOpenOrCloseFeed(actionFeed, getContext()), getContext(), filter);
                        if (pattern instanceof AncestorQualifiedPattern) {
                            // Only ancestor-qualified patterns register the watch here; otherwise
                            // items reach the action only through the FilteringFeed. Registered in
                            // the grouping scope, the watch outlives this node: later members of
                            // the group re-anchor it, and close() closes it.
                            watch.setAnchorNode(node);
                            getWatchManager().addWatch(watch, true);
                        }
                    }
                } else if (gp.watchList != null) {
                    for (Watch w : gp.watchList) {
                        // An existing group's watches are moved to the new node so that they match
                        // within this node's subtree.
                        w.setAnchorNode(node);
                    }
                }
                // feeds set up in each group are joined in parallel using the ForkingFeed
                groupFeeds.add(gp.feed);
            } else {
                if (newGroup) {
                    // For a non-consuming action, output is produced only when a group is created;
                    // later members are appended to the group's iterator without re-running the
                    // action.
                    SequenceIterator actionIter = ((ForEachGroup) getExpression()).getActionExpression().iterate(gp.bodyContext);
                    Item resultItem;
                    SequenceOutputter out = gp.outputter;
                    while ((resultItem = actionIter.next()) != null) {
                        out.append(resultItem);
                    }
                }
            }
            if (newGroup) {
                gp.watchList = getWatchManager().popGroupingScope();
            } else {
                getWatchManager().popGroupingScope();
            }

        }
        if (!groupFeeds.isEmpty()) {
            // With one group the feed is used directly; with several the node is forked to all of
            // them.
            if (groupFeeds.size() == 1) {
                currentItemFeed = groupFeeds.get(0);
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            } else {
                // We need to cope with creating watches in multiple places
                currentItemFeed = new ForkingFeed(groupFeeds, getResult());
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            }

        }
        return result;
    }

    private GroupInfo makeNewGroup(Item node, List<AtomicMatchKey> comparisonKey, AtomicSequence key) {
        GroupInfo gp = new GroupInfo();

        gp.outputter = new SequenceOutputter(getPipelineConfiguration());
        // prepare a body context for the consumer
        XPathContextMajor bodyContext = XPathContextMajor.newThreadContext((XPathContextMinor) getContext());

        // todo: bind all outer variables (including context item/position/size) so they don't have to be passed around
        ManualGroupIterator mgi = new ManualGroupIterator(node, groupSequence++);
        mgi.setCurrentGroupingKey(key);
        // The group starts with this first node; later nodes are added through
        // appendToCurrentGroup.
        mgi.startNewCurrentGroup(node);

        bodyContext.setCurrentIterator(mgi);
        bodyContext.setCurrentGroupIterator(mgi);
        gp.bodyContext = bodyContext;

        if (adjacent) {
            // with group-adjacent, a new key ends the groups so far: an earlier key starts a new group
            groups.clear();
        }
        groups.put(comparisonKey, gp);
        groupList.add(gp);
        return gp;
    }

    public void processItem(Item node) throws XPathException {
        List<AtomicMatchKey> comparisonKey = new ArrayList<AtomicMatchKey>();
        AtomicArray key = getGroupingKey(node, comparisonKey);

        // calculate the set of keys that will be evaluated
        List<List<AtomicMatchKey>> separateKeys;  // set of separate keys under composite grouping

        if (compositeKeys) {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(1);
            separateKeys.add(comparisonKey);

        } else {
            separateKeys = new ArrayList<List<AtomicMatchKey>>(comparisonKey.size());
            Set<AtomicMatchKey> duplicates = new HashSet<AtomicMatchKey>(separateKeys.size());
            for (AtomicMatchKey oneKey : comparisonKey) {
                if (duplicates.add(oneKey)) {
                    // not a duplicate
                    List<AtomicMatchKey> singleKey = new ArrayList<AtomicMatchKey>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(singleKey);
                }
            }
        }

        for (List<AtomicMatchKey> groupingKey : separateKeys) {

            AtomicSequence actualKey = compositeKeys ? key : key.itemAt(comparisonKey.indexOf(groupingKey.get(0)));
            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;
            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            }
            if (isActionConsuming()) {
                if (newGroup) {
                    // The output goes directly to the result instead of the group's outputter, so
                    // it is not delayed until close().
                    Feed thisFeed = new NoOpenOrCloseFeed(getResult(), getBodyContext());
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    gp.feed = watch.getAction();
                    gp.feed.open(getTerminator());
                }
                // The item goes to the group's feed on every occurrence, not only when the group
                // is created.
                gp.feed.processItem(node);
            } else {
                if (newGroup) {
                    SequenceIterator actionIter = ((ForEachGroup) getExpression()).getActionExpression().iterate(gp.bodyContext);
                    Item resultItem;
                    while ((resultItem = actionIter.next()) != null) {
                        gp.outputter.append(resultItem);
                    }
                }
            }
        }
    }

    public void endSelectedParentNode(Location locationId)
    throws XPathException {
        if (isActionConsuming() && currentItemFeed != null) {
            // Ends the selection begun in startSelectedParentNode and clears currentItemFeed, so
            // the next selection can proceed; a node with an empty key joined no group.
            currentItemFeed.endSelectedParentNode(locationId);
            currentItemFeed = null;
        }
    }

    public void close() throws XPathException {
        // Each group's watches and feed are closed before its outputter is drained, so all of its
        // output is complete before it is emitted; groups are emitted in order of first
        // appearance.
        for (GroupInfo gp : groupList) {
            if (gp.watchList != null) {
                for (Watch w : gp.watchList) {
                    w.close();
                    getWatchManager().removeWatch(w);
                }
            }
            if (gp.feed != null) {
                gp.feed.close();
            }
            SequenceOutputter out = gp.outputter;
            out.close();
            for (Item item : out.getList()) {
                getResult().processItem(item);
            }
        }
        super.close();
    }

    /**
     * This class is used when any individual node needs to be sent to more than one Feed. When multiple
     * subtrees within a single input tree need to be processed in this way, more than one instance of
     * this class may exist at a time.
     */

    private static class ForkingFeed implements Feed {

        private List<Feed> prongs;
        private Feed result;

        /**
         * Create a ForkingFeed with a given non-empty list of Feeds
         */
        public ForkingFeed(List<Feed> prongs, Feed result) {
            this.prongs = prongs;
            this.result = result;
        }

        /**
         * Close the feed. The meaning of this is application-specific. It may
         * mark the end of the sequence of items, or the end of a document, or
         * it may be used to close an output file.
         */

        public void close() throws XPathException {
            for (Feed prong : prongs) {
                prong.close();
            }
        }

        /**
         * Get the PipelineConfiguration for this feed. This implementation returns null.
         */

        public PipelineConfiguration getPipelineConfiguration() {
            // Returns null; callers that need a configuration must not rely on this feed for it.
            return null;
        }

        /**
         * Open the feed, and prepare for events
         */

        public void open(Terminator terminator) throws XPathException {
            for (Feed prong : prongs) {
                prong.open(terminator);
            }
        }

        /**
         * Notify the start of an element that is believed to have been selected by a pattern.
         * The element might be either an element participating in the streamed part, a fragment
         * or a top-level element, or a crawling item.
         *
         * @param node a representation of the node as supplied by a FleetingTreeBuilder
         * @param locationId the location of the instruction (top-level invocation or an expression such as the xsl:for-each)
         * that caused this action to take place.
         * @return if this method returns a receiver, the feed associated with the receiver
         *         receives the selected subtree using normal Receiver events. If it
         *         returns null, the item (or descendants) are delivered using processItems
         */

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Receiver result = null;
            // If there is more than one prong, the receivers are combined pairwise using TeeOutputter
            for (Feed prong : prongs) {
                Receiver r = prong.startSelectedParentNode(node, locationId);
                if (r != null) {
                    // With three receivers the result is Tee(Tee(r1, r2), r3), so every event
                    // reaches each prong that asked for one.
                    result = result == null ? r : new TeeOutputter(result, r);
                }
            }
            return result;
        }

        /**
         * Notify the end of an element that is believed to have been selected by a pattern.
         *
         * @param locationId the location of the instruction (top-level invocation or an expression such as the xsl:for-each)
         * that caused this action to take place.
         */

        public void endSelectedParentNode(Location locationId)
        throws XPathException {
            for (Feed prong : prongs) {
                prong.endSelectedParentNode(locationId);
            }
        }

        /**
         * Notify a single item that is believed to have been selected by a pattern.
         */

        public void processItem(Item item) throws XPathException {
            for (Feed prong : prongs) {
                prong.processItem(item);
            }
        }

        /**
         * Get a SequenceReceiver implementing the Feed in push mode. This implementation
         * delegates to the result feed.
         *
         * @return the SequenceReceiver of the result feed
         */

        public SequenceReceiver getReceiver() {
            return this.result.getReceiver();
        }
    }
}
