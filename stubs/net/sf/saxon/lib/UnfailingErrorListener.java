// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public interface UnfailingErrorListener extends ErrorListener {

    void warning(TransformerException exception);

    void error(TransformerException exception);

    void fatalError(TransformerException exception);
}
