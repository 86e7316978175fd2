/*
 * Checks whether the sources of an xsl:merge instruction can be streamed, and builds the pull-side
 * iterators that read each streamed source document. checkStreamability wraps the merge source's
 * row select in a snapshot call and stores the inverted form in ms.invertedAction.
 * makeSourceIterators later casts that field to Inversion for its StreamWatch, so a successful
 * check must come before iterators are built for a streamed source. For each document URI, a
 * pusher parses the document into a WatchManager, and PushToPull turns that push into a sequence
 * of rows tagged with their merge keys.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.PushToPull;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.ItemWithMergeKeys;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.ObjectValue;

public class MergeInstrAdjunct extends StreamingAdjunct {

    /**
     * Check streamability of an xsl:merge instruction
     *
     * @param ms     the MergeSource defined in this Merge instruction
     * @param config the Saxon configuration
     * @throws XPathException if xsl:merge is declared streamable but is not in fact streamble, and
     *                        fallback-to-non-streaming is not enabled.
     */

    public static void checkStreamability(MergeInstr.MergeSource ms, Configuration config) throws XPathException {
        // Only the exact value "off" disables streaming here; any other value goes on to the
        // posture analysis.
        String streamable = (String) config.getConfigurationProperty("http://saxon.sf.net/feature/streamability");
        boolean ok = true;
        List<String> reasons = new ArrayList<String>();
        if (streamable.equals("off")) {
            reasons.add("Streaming is disabled at the Saxon Configuration level");
            ok = false;
        } else {
            // The row select is analysed as if it were applied to the document node of a streamed
            // document whose posture is striding.
            ContextItemStaticInfo info = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);

            // The row-select expression must be striding.
            Expression row = ms.getRowSelect();
            Expression snapshot;
            // An existing snapshot call is unwrapped so that posture is judged on its argument,
            // while the call itself stays as the expression to invert. Otherwise the select is
            // wrapped and written back into ms, so a repeated check finds the wrapper and does not
            // wrap twice.
            if (row.isCallOn(SnapshotFn.class)) {
                snapshot = row;
                row = ((SystemFunctionCall) row).getArg(0);
            } else {
                snapshot = SystemFunction.makeCall("snapshot", row.getRetainedStaticContext(), ms.getRowSelect());
                ms.setRowSelect(snapshot);
            }
            PostureAndSweep ps = Streamability.getStreamability(row, info, reasons);
            if (ps.getPosture() != Posture.STRIDING) {
                ok = false;
                reasons.add("The select expression for the merge source is not striding");
            } else {
                // The result of this call is not inspected, so reasons it adds leave ok unchanged;
                // only the inversion built next is kept.
                Streamability.getStreamability(snapshot, info, reasons);
                ms.invertedAction = Inversion.invertExpression(snapshot, false);
            }
        }

        // With streaming set to "off" and fallback disabled, the thrown message reads "Streaming
        // requested for xsl:merge, but the construct is not streamable. Streaming is disabled at
        // the Saxon Configuration level. ".
        if (!ok) {
            boolean fallback = config.getBooleanProperty("http://saxon.sf.net/feature/streamingFallback");
            if (!fallback) {
                FastStringBuffer buff = new FastStringBuffer(120);
                buff.append("Streaming requested for xsl:merge, but the construct is not streamable. ");
                for (String reason : reasons) {
                    buff.append(reason + ". ");
                }
                throw new XPathException(buff.toString());
            } else {
                FastStringBuffer buff = new FastStringBuffer(120);
                buff.append("Executing without streaming. ");
                for (String reason : reasons) {
                    buff.append(reason + ". ");
                }
                config.getErrorListener().warning(new XPathException(buff.toString()));
                // The source is marked non-streamable only on the fallback path; on success the
                // field keeps its existing value.
                ms.streamable = false;
            }
        }
    }

    public MergeInstrAdjunct() {
    }


    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Each merge source must name a for-each-stream, must not sort its rows, and must have a
        // striding select. The first source that fails adds one reason and makes the whole
        // instruction roaming and free-ranging; if no source fails, including when there are none,
        // the result is grounded and motionless.
        MergeInstr instr = (MergeInstr) getExpression();
        for (MergeInstr.MergeSource ms : instr.getMergeSources()) {
            if (ms.getForEachSource() == null) {
                reasons.add("Streaming is not possible on a merge-source unless it specifies @for-each-stream");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // Sorting needs every row before it can emit the first, which a single forward pass
            // over the stream cannot supply.
            if (ms.getRowSelect() instanceof SortExpression) {
                reasons.add("The merge-source cannot be streamed because it requires sorting");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            ContextItemStaticInfo info = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false, Posture.STRIDING);

            PostureAndSweep selectPS = Streamability.getStreamability(ms.getRowSelect(), info, reasons);
            if (selectPS.getPosture() != Posture.STRIDING) {
                reasons.add("The merge-source/@select expression is not striding");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Construct a list of iterators of ItemWithMergeKeys, one for each document selected by the merge source.
     *
     * @param ms            The MergeSource whose sources are to be evaluated.
     * @param pd            The PackageData containg information about this package
     * @param parentContext The dynamic context
     * @return a list of iterators
     * @throws XPathException if a dynamic error occurs
     */

    public static List<ContextMappingIterator<ObjectValue<ItemWithMergeKeys>>> makeSourceIterators(final MergeInstr.MergeSource ms, final PackageData pd, final XPathContext parentContext) throws XPathException {
        // One iterator is produced per item of the for-each-source sequence, in that order; an
        // empty URI sequence gives an empty list.
        List<ContextMappingIterator<ObjectValue<ItemWithMergeKeys>>> result = new ArrayList<ContextMappingIterator<ObjectValue<ItemWithMergeKeys>>>();

        SequenceIterator uriIter = ms.getForEachSource().iterate(parentContext);
        Item uri;
        while ((uri = uriIter.next()) != null) {
            // Each document gets its own ParseOptions built from the configuration's defaults, so
            // the merge source's validation, type and accumulator settings apply only to this
            // parse.
            ParseOptions options = new ParseOptions(parentContext.getConfiguration().getParseOptions());
            options.setSchemaValidationMode(ms.validation);
            options.setTopLevelType(ms.schemaType);
            options.setApplicableAccumulators(ms.accumulators);

            final String href = uri.getStringValue();

            // The body runs only when the PushToPull iterator is first pulled, on the context it
            // supplies. It then pushes the parsed document through the receiver chain built below,
            // and the StreamWatch turns the pushed events into rows.
            PushToPull.Pusher pusher = new PushToPull.Pusher() {
                public void push(XPathContext context) throws XPathException {

                    Controller controller = context.getController();
                    XPathContextMajor newContext = context.newContext();
                    // The current template rule is cleared in the context the stream watch
                    // evaluates in.
                    newContext.setCurrentTemplateRule(null);
                    PipelineConfiguration pipe = controller.makePipelineConfiguration();

                    // Create a WatchManager using the Push-To-Pull XPathContext to manage push-based
                    // stream context manager
                    WatchManager wm = new WatchManager(pipe);
                    wm.setXPathContext(context);

                    // Watch the accumulators
                    AccumulatorRegistryEE am = (AccumulatorRegistryEE) pd.getAccumulatorRegistry();

                    // Accumulator watches are registered only when the package has an accumulator
                    // registry and the merge source names accumulators.
                    if (am != null && ms.accumulators != null) {
                        Map<Accumulator, AccumulatorWatch> watchMap = AccumulatorRegistryEE.registerSelectedAccumulators(wm, ms.accumulators);
                        wm.setAccumulatorWatchMap(watchMap);
                    }

                    // The buffer and the watch manager are linked both ways: the buffer forwards
                    // events to wm, and wm is given the buffer.
                    StartTagBuffer stb = new StartTagBuffer(wm);
                    wm.setStartTagBuffer(stb);
                    stb.setUnderlyingReceiver(wm);

                    Receiver out = stb;
                    // When the package strips type annotations, the stripper is placed in front of
                    // the buffer, so events reach it untyped.
                    if (pd instanceof StylesheetPackage && ((StylesheetPackage) pd).isStripsTypeAnnotations()) {
                        out = pd.getConfiguration().getAnnotationStripper(out);
                    }
                    // The watch is registered before sendDoc starts, so it sees every event from
                    // the document start onward.
                    wm.addWatch(new StreamWatch((Inversion) ms.invertedAction, wm, newContext), true);
                    DocumentFn.sendDoc(href, ms.baseURI, context, ms.location, out, options);
                }
            };
            SequenceIterator iter = new PushToPull(pusher, parentContext).getIterator();

            // The focus-tracking iterator becomes the current iterator of a minor context. The
            // merge-key mapping function then evaluates keys with each pulled row as the context
            // item, and the mapping iterator drives it.
            FocusIterator focusIter = new FocusTrackingIterator(iter);
            XPathContext minorContext = parentContext.newMinorContext();
            minorContext.setCurrentIterator(focusIter);

            MergeInstr.MergeKeyMappingFunction addMergeKeys = new MergeInstr.MergeKeyMappingFunction(minorContext, ms);
            ContextMappingIterator<ObjectValue<ItemWithMergeKeys>> mappedIter = new ContextMappingIterator<ObjectValue<ItemWithMergeKeys>>(addMergeKeys, minorContext);

            result.add(mappedIter);
        }
        return result;
    }
}
