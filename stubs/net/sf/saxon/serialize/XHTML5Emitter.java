// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

public class XHTML5Emitter extends XMLEmitter {
}
