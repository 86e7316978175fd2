// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

public class XMLEmitter extends Emitter {

    protected CharacterReferenceGenerator characterReferenceGenerator = HexCharacterReferenceGenerator.THE_INSTANCE;
    protected boolean escapeNonAscii = false;

    public void setCharacterReferenceGenerator(CharacterReferenceGenerator generator) {
        characterReferenceGenerator = generator;
    }

    public void setEscapeNonAscii(boolean escape) {
        escapeNonAscii = escape;
    }
}
