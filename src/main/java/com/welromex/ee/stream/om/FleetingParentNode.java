package com.welromex.ee.stream.om;

/**
 * A document or element node of a streamed document. It is offered to the watches at its start,
 * before its content has arrived.
 */

public class FleetingParentNode extends FleetingNode {

    /**
     * The string value of a parent node depends on content that has not arrived when the node is
     * selected; how it is gathered comes with the streaming issue (issue 7).
     */

    @Override
    public String getStringValue() {
        throw new UnsupportedOperationException("string value of a streamed parent node");
    }
}
