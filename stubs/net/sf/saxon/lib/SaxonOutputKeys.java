// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.util.Properties;

import javax.xml.transform.OutputKeys;

public class SaxonOutputKeys {

    public static boolean isHtmlVersion5(Properties properties) {
        String version = properties.getProperty("html-version");
        return isVersion5(version != null ? version : properties.getProperty(OutputKeys.VERSION));
    }

    public static boolean isXhtmlHtmlVersion5(Properties properties) {
        return isVersion5(properties.getProperty("html-version"));
    }

    private static boolean isVersion5(String version) {
        return version != null && (version.trim().equals("5") || version.trim().equals("5.0"));
    }
}
