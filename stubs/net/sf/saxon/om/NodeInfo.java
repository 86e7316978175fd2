// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.om;

import javax.xml.transform.Source;

public interface NodeInfo extends Source {
}
