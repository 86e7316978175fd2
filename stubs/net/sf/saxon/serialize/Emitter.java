// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.trans.XPathException;

public abstract class Emitter extends SequenceReceiver {

    protected Properties outputProperties = new Properties();
    private StreamResult result;
    private Writer writer;
    private OutputStream outputStream;
    private boolean mustClose;

    public void setOutputProperties(Properties props) {
        outputProperties = props;
    }

    public void setStreamResult(StreamResult result) {
        this.result = result;
        writer = result.getWriter();
        outputStream = result.getOutputStream();
    }

    protected Charset getCharset() {
        // An unknown encoding name makes Charset.forName throw an unchecked exception here, where
        // Saxon reports serialization error SESU0007.
        return Charset.forName(outputProperties.getProperty(OutputKeys.ENCODING, "UTF-8"));
    }

    protected OutputStream getOutputStream() throws XPathException {
        if (outputStream == null) {
            if (result == null || result.getSystemId() == null) {
                throw new XPathException("No output stream or file is given for the output");
            }
            try {
                outputStream = new FileOutputStream(new File(new URI(result.getSystemId())));
            } catch (Exception e) {
                throw new XPathException(e);
            }
            mustClose = true;
        }
        return outputStream;
    }

    protected void write(CharSequence s) throws XPathException {
        try {
            if (writer == null) {
                writer = new BufferedWriter(new OutputStreamWriter(getOutputStream(), getCharset()));
            }
            writer.append(s);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    public void close() throws XPathException {
        try {
            if (writer != null) {
                writer.flush();
            }
            if (mustClose) {
                outputStream.close();
            } else if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
