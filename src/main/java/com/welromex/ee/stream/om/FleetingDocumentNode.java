package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.AccumulatorWatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The root node of a tree built using "fleeting" nodes (used when processing large streamed
 * documents).
 */

public class FleetingDocumentNode extends FleetingParentNode implements TreeInfo {

    /**
     * Document node of a fleeting tree. It also acts as the TreeInfo, so tree-level data such as
     * the document number, system ID, unparsed entities and user data lives here.
     */
    private Configuration config;
    private String systemId;
    private long documentNumber;
    /**
     * Node numbers start at 1 and increase with each allocation. This node's own number is not
     * taken from this counter.
     */
    private int lastNodeNumber = 1;
    private HashMap<String, Object> userData;
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    /**
     * Table of unparsed entities. If present, entries are (key, [systemid, publicid])
     */

    private Map<String, String[]> unparsedEntities;

    /**
     * Create a FleetingDocumentNode
     * @param docNr the document number, unique within this Configuration
     */

    public FleetingDocumentNode(long docNr) {
        // The root points to itself. The system ID starts as an empty string rather than null, and
        // the node always reports that it has children.
        setNodeKind(Type.DOCUMENT);
        root = this;
        setSystemId("");
        documentNumber = docNr;
        setHasChildren(true);
    }

    /**
     * Get the root (document) node
     *
     * @return the document node
     */
    public NodeInfo getRootNode() {
        return this;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return this;
    }

    protected int allocateNodeNumber() {
        return lastNodeNumber++;
    }

    /**
     * Get the unique document number (within the Configuration)
     *
     * @return an integer
     */

    public long getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Set the configuration which this document belongs to
     *
     * @param config the configuration
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Set an unparsed entity URI associated with this document.
     *
     * @param entityName the entity name
     * @param systemID   the system identifier of the unparsed entity
     * @param publicID   the public identifier of the unparsed entity
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */

    public void setUnparsedEntity(String entityName, String systemID, String publicID) throws XPathException {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<String, String[]>();
        }
        // A later declaration with the same name replaces the earlier one. The array is always
        // {systemID, publicID}.
        unparsedEntities.put(entityName, new String[]{systemID, publicID});
    }


    /**
     * ID lookup is not available on a fleeting tree, so this always returns null.
     */
    public NodeInfo selectID(String ID, boolean getParent) {
        return null;
    }


    public boolean isTyped() {
        return false;
    }

    /**
     * Get the typed value of the node
     *
     * @return the typed value
     * @throws net.sf.saxon.trans.XPathException
     *          if the node has no typed value (for example, if it is an element
     *          node with an element-only content model)
     */
    @Override
    public AtomicSequence atomize() throws XPathException {
        // Nodes are always untyped here, as isTyped confirms, so the typed value is the string
        // value as untypedAtomic.
        return new UntypedAtomicValue(getStringValueCS());
    }

    /**
     * Get the names of the unparsed entities defined in this document
     *
     * @return an Iterator whose items are Strings representing the names of the unparsed entities
     * declared in this document. May return an empty iterator if there are no unparsed
     * entities, or if the information is not available.
     */

    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            return Collections.<String>emptyList().iterator();
        }
        return unparsedEntities.keySet().iterator();
    }

    /**
     * Get the unparsed entity with a given name
     *
     * @param name the name of the entity
     * @return a String array holding the system ID and the public ID of the entity.
     * Returns null if no unparsed entity with the given name exists.
     */

    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    @Override
    public NamePool getNamePool() {
        // This needs setConfiguration to have been called first. Otherwise config is null and the
        // call fails.
        return config.getNamePool();
    }

    @Override
    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        // A document node cannot be copied in streaming mode, because its content is no longer
        // available. Any call throws.
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getBaseURI() {
        // The base URI is always the system ID. No xml:base handling takes place at this level.
        return systemId;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap(){
        return accumulatorWatchMap;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap){
       this.accumulatorWatchMap = accumulatorWatchMap;
    }

    /**
     * Set user data on the document node. This can be retrieved subsequently using {@link #getUserData}.
     * User data held in a document node is discarded when the document is garbage collected.
     * @param key A string giving the name of the property. It is possible to use any string as the key,
     * but users are - exceptionally - encouraged to use a prefix starting "saxon:" for properties required
     * by Saxon.
     * @param value the value of the property. The object provided may be retrieved subsequently
     * using the method {@link #getUserData}. If the supplied value is null, any existing value for the given key
     * is cleared.
     */

    public void setUserData(String key, Object value) {
        if (userData == null) {
            // The map is created lazily with a small capacity, because most documents carry little
            // or no user data.
            userData = new HashMap<String, Object>(4);
        }
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    /**
     * Get user data held in the document node. This retrieves properties previously set using
     * {@link #setUserData}
     * @param key A string giving the name of the property. It is possible to use any string as the key,
     * but users are - exceptionally - encouraged to use a prefix starting "saxon:" for properties required
     * by Saxon.
     * @return the value of the property. The object returned will be the object that was supplied
     * as the value of the corresponding property using {@link #setUserData}. If no value has been set
     * for the given key, the method returns null.
     */

    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        }
        return userData.get(key);
    }
}
