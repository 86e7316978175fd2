// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import java.util.HashMap;
import java.util.Properties;

import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.serialize.CharacterMapIndex;
import net.sf.saxon.style.StylesheetPackage;

public class PreparedStylesheet extends Executable {

    private final HashMap<String, PreparedStylesheet> cache = new HashMap<String, PreparedStylesheet>();
    private final Properties outputProperties = new Properties();
    private final CharacterMapIndex characterMapIndex = new CharacterMapIndex();
    private boolean shallowCopy;

    public PreparedStylesheet(Configuration config) {
        super(config);
    }

    public PreparedStylesheet getCachedStylesheet(String href, String baseURI) {
        return cache.get(baseURI + " " + href);
    }

    public void putCachedStylesheet(String href, String baseURI, PreparedStylesheet stylesheet) {
        cache.put(baseURI + " " + href, stylesheet);
    }

    public Properties getOutputProperties() {
        return outputProperties;
    }

    public CharacterMapIndex getCharacterMapIndex() {
        return characterMapIndex;
    }

    public StylesheetPackage getTopLevelPackage() {
        return (StylesheetPackage) topLevelPackage;
    }

    public boolean isShallowCopy() {
        return shallowCopy;
    }

    public void setShallowCopy(boolean shallowCopy) {
        this.shallowCopy = shallowCopy;
    }

    public Controller newController() {
        return new Controller(getConfiguration(), this);
    }
}
