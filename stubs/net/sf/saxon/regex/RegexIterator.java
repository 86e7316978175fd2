// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.regex;

public interface RegexIterator {

    String getRegexGroup(int number);

    int getNumberOfGroups();
}
