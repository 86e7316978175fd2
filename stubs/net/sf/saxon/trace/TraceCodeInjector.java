// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.trace;

import net.sf.saxon.expr.parser.CodeInjector;

public class TraceCodeInjector implements CodeInjector {
}
