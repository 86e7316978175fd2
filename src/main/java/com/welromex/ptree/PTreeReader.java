package com.welromex.ptree;

import java.io.DataInputStream;
import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Reads a ptree file, as written by PTreeEmitter, into a tree.
 */
public class PTreeReader {

    /**
     * Read the tree from the stream. The ptree format is not implemented yet, so every read fails.
     */
    public TreeInfo readTree(DataInputStream in, String systemId, Configuration config)
            throws IOException, XPathException {
        throw new XPathException("Cannot read ptree file " + systemId + ": the ptree format is not supported");
    }
}
