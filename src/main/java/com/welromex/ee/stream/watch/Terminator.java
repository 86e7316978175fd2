package com.welromex.ee.stream.watch;

/**
 * Handed to a watch or feed when it opens, to let it end the reading of the stream early (as
 * xsl:iterate does after xsl:break). Ending the stream comes with the streaming issue (issue 7).
 */

public class Terminator {
}
