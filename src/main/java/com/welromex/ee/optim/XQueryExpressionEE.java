/*
 * Extends the compiled query with edition-specific preparation done once in the constructor and
 * with run methods that use its results. On licensed configurations the constructor replaces
 * stream instructions by their fallbacks, checks streamed queries for streamability and inverts
 * them, and may compile non-streamed, non-updating queries to byte code. The final expression, the
 * updating flag and the inversion then decide which run path works. newController is shared by
 * every run path: it switches updating queries to a linked tree and turns on document projection
 * using the PathMap built by getPathMap. runUpdate evaluates and applies a pending update list,
 * while runStreamed needs the inversion and pushes the source through a watch pipeline into a
 * serializer.
 */
package com.welromex.ee.optim;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceNormalizer;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ExpressionAction;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * This Saxon-EE subclass of the XQueryExpression object supports document projection,
 * streaming, updating queries and byte code generation.
 */

public class XQueryExpressionEE extends XQueryExpression {

    /**
     * Read only by newController, so it has to be set before a controller is made for it to take
     * effect.
     */
    private boolean allowDocumentProjection;
    /**
     * Set at the end of the constructor, after any fallback or byte code replacement, so it
     * describes the expression that actually runs.
     */
    private boolean isUpdating;
    /**
     * Built lazily on the first call to getPathMap and kept for later calls.
     */
    private PathMap pathMap;
    /**
     * Non-null only when the query was built with streaming on a licensed configuration and passed
     * the streamability check; runStreamed refuses to run otherwise.
     */
    private Inversion inversion;

    /**
     * Create a query expression from a compiled Expression tree
     *
     * @param exp              the compiled Expression tree
     * @param mainModule       the root module
     * @param streaming        true if the query is to be compiled for streamed evaluation
     */

    public XQueryExpressionEE(Expression exp, QueryModule mainModule, boolean streaming) throws XPathException {
        super(exp, mainModule, streaming);

        Configuration config = mainModule.getConfiguration();
        // The fallback replacement runs whether or not streaming was requested, so a non-streamed
        // query may still end up with fallback expressions in its tree.
        if (config.isLicensedFeature(4)) {

            // let streaming instructions prepare for streaming, replacing any that return a fallback
            final PackageData pd = mainModule.getPackageData();
            ExpressionTool.processExpressionTree(expression, null, new ExpressionAction() {
                public boolean process(Expression exp, Object result) throws XPathException {
                    if (exp instanceof StreamInstr) {
                        Expression fallback = ((StreamInstr) exp).prepareForStreaming(pd);
                        // prepareForStreaming returns the instruction itself when it can stay; any
                        // other value is the replacement to splice in.
                        if (fallback != exp) {
                            // The root has no parent operand to rewrite, so the field itself is
                            // reassigned.
                            if (exp == expression) {
                                expression = fallback;
                            } else {
                                Expression parent = exp.getParentExpression();
                                // Operands are matched by identity, and every operand slot of the
                                // parent holding this instruction is redirected to the fallback.
                                for (Operand o : parent.operands()) {
                                    if (o.getChildExpression() == exp) {
                                        o.setChildExpression(fallback);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }


        if (streaming && config.isLicensedFeature(4)) {
            // The check uses the constructor argument, not the possibly replaced expression field.
            if (!ExpressionTool.dependsOnFocus(exp)) {
                // a streamed query must use the context item
                throw new XPathException("Streaming is not possible because the query does not use the context item");
            }

            // Each module variable whose select expression depends on the focus causes rejection;
            // variables with no select expression are skipped.
            Iterator<GlobalVariable> it = mainModule.getModuleVariables();
            while (it.hasNext()) {
                GlobalVariable gVar = it.next();
                if (gVar.getSelectExpression() != null && ExpressionTool.dependsOnFocus(gVar.getSelectExpression())) {
                    throw new XPathException(
                            "Streaming is not possible because a variable $" +
                             gVar.getObjectName().getDisplayName() +
                             " depends on the context item");
                }
            }

            List<String> reasons = new ArrayList<String>();
            // With no declared global context requirement, the analysis assumes any item type.
            ItemType contextItemType = AnyItemType.getInstance();
            GlobalContextRequirement req = mainModule.getExecutable().getGlobalContextRequirement();
            if (req != null) {
                contextItemType = req.getRequiredItemType();
            }
            ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(
                    contextItemType, false, Posture.STRIDING);
            // getStreamability fills the reasons list, which is used only when the result shows
            // the query cannot stream.
            PostureAndSweep ps = Streamability.getStreamability(expression, contextInfo, reasons);
            // Either a roaming posture or a free-ranging sweep fails; with reasons A and B the
            // message becomes "Streaming is not possible. A. B. ".
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                FastStringBuffer fsb = new FastStringBuffer(256);
                fsb.append("Streaming is not possible. ");
                for (String r : reasons) {
                    fsb.append(r);
                    fsb.append(". ");
                }
                throw new XPathException(fsb.toString(), "XTSE3430");
            }

            // Inversion happens only after the streamability check passes, so a stored inversion
            // always belongs to a query judged streamable.
            inversion = Inversion.invertExpression(expression, false);
        }


        // now generate byte code if required

        if ((Boolean)config.getConfigurationProperty("http://saxon.sf.net/feature/generateByteCode") &&
                config.isLicensedFeature(4) && !streaming &&
                !expression.isUpdatingExpression()) {
            // Byte code is considered only when the generateByteCode property is true, the feature
            // is licensed, streaming is off and the expression is not updating.
            Optimizer optimizer = config.obtainOptimizer();
            // A countdown of zero compiles the whole expression now; any other value only marks
            // candidates in the tree through the optimizer.
            if (config.getCountDown() == 0) {
                if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Generating byte code...");
                }
                CompilerService compilerService = new CompilerService(config, Configuration.XQUERY);
                // The compiler service is registered on the executable before compilation starts.
                executable.setCompilerService(compilerService);
                Expression cexp = optimizer.compileToByteCode(compilerService, getExpression(), "main", 6);
                // A null result leaves the interpreted tree in place; on success the original
                // location is copied so diagnostics still point at the source query.
                if (cexp != null) {
                    expression = cexp;
                    ExpressionTool.copyLocationInfo(exp, expression);
                }
            } else {
                optimizer.injectByteCodeCandidates(getExpression());
                Expression cexp = optimizer.makeByteCodeCandidate(
                        this, getExpression(), "main");
                if (cexp != null) {
                    expression = cexp;
                    ExpressionTool.copyLocationInfo(exp, expression);
                }
             }
        }

        // Computed last so it reflects the final expression after fallback and byte code
        // replacement.
        isUpdating = expression.isUpdatingExpression();
    }

    /**
     * Ask whether this is an updating query (XQUP)
     *
     * @return true if the query may return pending updates
     */

    @Override
    public boolean isUpdateQuery() {
        return isUpdating;
    }

    /**
    * Say whether document projection is allowed
    * @param allowed true if document projection is allowed; false if not
    */

    @Override
    public void setAllowDocumentProjection(boolean allowed) {
        allowDocumentProjection = allowed;
    }

    /**
    * Ask whether document projection has been enabled
     * @return true if document projection is allowed
    */

    @Override
    public boolean isDocumentProjectionAllowed() {
        return allowDocumentProjection;
    }

    /**
    * Make a PathMap from the query expression and the select expressions of the
    * used global variables.
    */

    public PathMap getPathMap() {

        // Note, it's allowed to call this method with document projection disabled, in which case it still
        // returns a PathMap

        if (pathMap == null) {
            // first the main expression
            pathMap = new PathMap(expression);
        }

        // then add the global variables from all packages in the executable
        for (PackageData pack : getExecutable().getPackages()) {
            // Each call walks the globals of every package again and adds their paths to the same
            // cached map.
            for (GlobalVariable variable : pack.getGlobalVariableList()) {
                // Unused variables add nothing, so their paths do not enlarge the projected
                // document.
                if (!variable.isUnused()) {
                    Expression select = variable.getSelectExpression();
                    if (select != null) {
                        // What the query returns from the variable is kept whole.
                        PathMap.PathMapNodeSet used = select.addToPathMap(pathMap, null);
                        // addToPathMap may return null, in which case there is no node set to
                        // mark.
                        if (used != null) {
                            used.setAtomized();
                        }
                    }
                }
            }
        }

        return pathMap;
    }

    @Override
    public Controller newController(DynamicQueryContext env) throws XPathException {
        Controller controller = new Controller(executable.getConfiguration(), executable);
        // Pending updates act on MutableNodeInfo trees, so an updating query that would get the
        // tiny tree model is switched to the linked tree before the dynamic context sets up the
        // controller.
        if (isUpdateQuery() && controller.getModel() == TreeModel.TINY_TREE) {
            controller.setModel(TreeModel.LINKED_TREE);
        }
        env.initializeController(controller);
        if (allowDocumentProjection) {
            // Asking for the map here means the first projected run builds it.
            controller.setUseDocumentProjection(getPathMap());
        }
        return controller;
    }

    /**
     * Throws at once for a query whose final expression is not updating.
     */
    @Override
    public Set<MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        // The stack frame is opened before evaluation so local variables of the main expression
        // have their slots.
        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList();
            context.openStackFrame(stackFrameMap);
            expression.evaluatePendingUpdates(context, pul);
            // Updates are gathered in full before apply runs them with the module's revalidation
            // mode, and the trees they touched are returned.
            pul.apply(context, mainModule.getRevalidationMode());
            return pul.getAffectedTrees();
        } catch (XPathException e) {
            // An error is passed to the error listener only if it has not been reported yet, then
            // rethrown; the trace listener is closed on success and failure alike.
            if (!e.hasBeenReported()) {
                controller.getErrorListener().fatalError(e);
            }
            throw e;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }
    }

    /**
     * Same steps as the other runUpdate, but each affected tree is handed to the agent with the
     * controller instead of being returned.
     */
    @Override
    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList();
            context.openStackFrame(stackFrameMap);
            expression.evaluatePendingUpdates(context, pul);
            pul.apply(context, mainModule.getRevalidationMode());
            for (MutableNodeInfo mutableNodeInfo : pul.getAffectedTrees()) {
                agent.update(mutableNodeInfo, controller);
            }
        } catch (XPathException e) {
            if (!e.hasBeenReported()) {
                controller.getErrorListener().fatalError(e);
            }
            throw e;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }
    }

    @Override
    public void runStreamed(DynamicQueryContext dynamicEnv, Source source,
                            Result result,
                            java.util.Properties outputProperties)
            throws XPathException {
        if (inversion == null) {
            throw new XPathException("Query was not compiled for streaming");
        }
        // Data flows from Sender to ContentDetector, then StartTagBuffer, then WatchManager, whose
        // StreamWatch drives the inverted query and writes into the receiver.
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(Configuration.XQUERY);

        SerializerFactory sf = context.getConfiguration().getSerializerFactory();
        Properties actualProperties = validateOutputProperties(controller, outputProperties);

        SequenceReceiver receiver = sf.getReceiver(result, pipe, actualProperties);
        context.setReceiver(receiver);
        String itemSeparator = actualProperties.getProperty("item-separator");
        // A SequenceNormalizer is inserted only when the serializer returned a
        // ComplexContentOutputter and an item-separator is set, and the context is pointed at the
        // normalizer instead.
        if (receiver instanceof ComplexContentOutputter && itemSeparator != null) {
            receiver = new SequenceNormalizer(receiver, itemSeparator);
            context.setReceiver(receiver);
        }
        // The receiver is opened before parsing starts because output is written while the source
        // is still being read.
        receiver.open();

        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        // The buffer and the manager refer to each other: the manager is given the buffer, and the
        // buffer forwards its events to the manager.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        Watch streamWatch = new StreamWatch(inversion, wm, context);
        wm.addWatch(streamWatch, true);
        stb.setUnderlyingReceiver(wm);
        ContentDetector cd = new ContentDetector(stb);

        context.openStackFrame(stackFrameMap);

        // Recorded before parsing starts, so the later close applies only to an output stream that
        // was absent from the result when the run began, not to one the caller supplied.
        boolean mustClose = result instanceof StreamResult &&
                            ((StreamResult) result).getOutputStream() == null;
        try {
            // A QuitParsingException stops parsing early but counts as a normal end, so the
            // receiver is still closed below.
            Sender.send(source, cd, controller.getConfiguration().getParseOptions());
        } catch (QuitParsingException e) {
            // parsing was deliberately stopped early
        } catch (XPathException err) {
            // On this path the error is reported and rethrown, and the receiver close below is not
            // reached.
            controller.reportFatalError(err);
            throw err;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }

        // Closing the receiver completes the serialized output after the whole source has been
        // read or parsing stopped early.
        receiver.close();

        if (mustClose) {
            OutputStream os = ((StreamResult)result).getOutputStream();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException err) {
                    // An IOException from closing is rethrown wrapped in an XPathException.
                    throw new XPathException(err);
                }
            }
        }


    }



    /**
    * Display the PathMap for diagnostics
    */

    @Override
    public void explainPathMap() {
        // Uses getPathMap, so the map is built and dumped even when document projection is
        // disabled.
        PathMap map = getPathMap();
        Logger pw = new StandardLogger();
        pw.info("DOCUMENT PROJECTION: PATH MAP");
        map.diagnosticDump(pw);
    }


}
