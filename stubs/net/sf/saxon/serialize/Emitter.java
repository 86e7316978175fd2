// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.serialize;

import net.sf.saxon.event.SequenceReceiver;

public abstract class Emitter extends SequenceReceiver {
}
