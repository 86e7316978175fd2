// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

/**
 * No body of its own, unlike Saxon's Minimax.
 */
public class Minimax extends CoreFunction {
}
