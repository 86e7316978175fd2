package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A StreamingSequenceWriter is a version of SequenceWriter adjusted for use in streaming,
 * that writes the output items directly into a Feed
 */

public class StreamingSequenceWriter extends SequenceWriter {

    /**
     * Items are pushed straight into this feed as they are written, rather than being gathered
     * into a sequence first.
     */
    private Feed out;

    public StreamingSequenceWriter(PipelineConfiguration pipe, Feed out) {
        super(pipe);
        this.out = out;
    }

    /**
     * Every written item is forwarded immediately to the feed, so the feed sees items in the order
     * they are written.
     */
    public void write(Item item) throws XPathException{
        out.processItem(item);

    }
}
