// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.FunctionLibrary;

public abstract class BuiltInFunctionSet implements FunctionLibrary {
}
