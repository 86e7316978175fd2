package com.welromex.serialize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * Filter that puts the attributes named by the vendor attribute-order serialization parameter
 * first, in the order given.
 */
public class AttributeSorter extends ProxyReceiver {

    /**
     * Names from the parameter in their given order; the position of a name here is the rank of
     * that attribute.
     */
    private final List<FingerprintedQName> order = new ArrayList<FingerprintedQName>();
    /**
     * Attributes of the current element, held until startContent.
     */
    private final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

    /**
     * Create the filter in front of the given receiver.
     */
    public AttributeSorter(Receiver next) {
        super(next);
    }

    /**
     * Take the attribute order from the serialization properties: a list of names in Clark
     * notation, separated by whitespace.
     */
    public void setOutputProperties(Properties props) throws XPathException {
        // If the parameter is absent the order stays empty, so every attribute keeps its incoming
        // position.
        String names = props.getProperty("{http://saxon.sf.net/}attribute-order");
        if (names != null) {
            StringTokenizer st = new StringTokenizer(names, " \t\r\n");
            while (st.hasMoreTokens()) {
                order.add(FingerprintedQName.fromClarkName(st.nextToken()));
            }
        }
    }

    /**
     * Hold the attributes of the element until its content starts.
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        // Not forwarded here; startContent sends them all after sorting.
        attributes.add(new AttributeInfo(name, type, value, location, properties));
    }

    /**
     * Pass the held attributes on with the named attributes first, in the given order, and the
     * others after them in their original order.
     */
    public void startContent() throws XPathException {
        // List.sort is stable, so attributes of equal rank, including all unnamed ones, keep their
        // incoming order. With order "b a" and attributes a, c, b, the result is b, a, c.
        attributes.sort(new Comparator<AttributeInfo>() {
            @Override
            public int compare(AttributeInfo a, AttributeInfo b) {
                return Integer.compare(rank(a), rank(b));
            }
        });
        for (AttributeInfo att : attributes) {
            nextReceiver.attribute(att.getNodeName(), att.getType(), att.getValue(), att.getLocation(), att.getProperties());
        }
        // Emptied so the next element's attributes start from none.
        attributes.clear();
        nextReceiver.startContent();
    }

    private int rank(AttributeInfo att) {
        int i = order.indexOf(att.getNodeName());
        // Unnamed attributes all share rank order.size(), which puts them after every named one. A
        // name listed twice ranks by its first place.
        return i < 0 ? order.size() : i;
    }
}
