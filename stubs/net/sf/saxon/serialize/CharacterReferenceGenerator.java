// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.Writer;

public interface CharacterReferenceGenerator {

    void outputCharacterReference(int charval, Writer writer) throws IOException;
}
