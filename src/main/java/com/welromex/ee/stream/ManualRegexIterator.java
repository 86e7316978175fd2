package com.welromex.ee.stream;

import net.sf.saxon.regex.RegexIterator;

/**
 * A copy of the captured groups of the current regex match, for regex-group() in a task run in
 * another thread while the original iterator moves on.
 */

public class ManualRegexIterator implements RegexIterator {

    private final String[] groups;

    /**
     * Copy the captured groups (group 0 being the whole match) of the iterator's current match.
     */

    public ManualRegexIterator(RegexIterator base) {
        // The array has one slot more than the number of groups, for group 0. For example, 2
        // capturing groups give 3 entries, indices 0 to 2.
        groups = new String[base.getNumberOfGroups() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = base.getRegexGroup(i);
        }
    }

    /**
     * Get a captured group of the match, or null if there is no such group.
     */

    public String getRegexGroup(int number) {
        // A number outside 0 to the group count gives null instead of an exception.
        return number >= 0 && number < groups.length ? groups[number] : null;
    }

    /**
     * Get the number of capturing groups of the regular expression.
     */

    public int getNumberOfGroups() {
        // This undoes the +1 for group 0: 3 entries give 2 groups.
        return groups.length - 1;
    }
}
