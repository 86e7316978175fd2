/*
 * Holds a URL as system ID; load opens that URL, reads it through a buffered DataInputStream with
 * PTreeReader into a Saxon tree, stamps the tree with the same ID and returns it, so setSystemId
 * must come first.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Source object representing a ptree file, identified by its system ID (a URL).
 */
public class PTreeSource implements Source {

    private String systemId;
    
    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public TreeInfo load(Configuration config) throws XPathException {
        try (InputStream in = new URL(systemId).openStream()) {
            DataInputStream din = new DataInputStream(new BufferedInputStream(in));
            TreeInfo doc = new PTreeReader().readTree(din, systemId, config);
            ((GenericTreeInfo)doc).setSystemId(systemId);
            return doc;
        } catch (IOException err) {
            // I/O failures, including a malformed or null URL (MalformedURLException is an
            // IOException), surface as XPathException.
            throw new XPathException(err);
        }
    }
}
