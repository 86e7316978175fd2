// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

public class NumberInstruction extends Expression {

    private final Expression select;
    private final int level;
    private final Pattern count;
    private final Pattern from;

    /**
     * Only select, level, count and from are kept here; Saxon's NumberInstruction also carries the
     * value, format and grouping operands.
     */
    public NumberInstruction(Expression select, int level, Pattern count, Pattern from) {
        this.select = select;
        this.level = level;
        this.count = count;
        this.from = from;
    }

    public Expression getSelect() {
        return select;
    }

    public int getLevel() {
        return level;
    }

    public Pattern getCount() {
        return count;
    }

    public Pattern getFrom() {
        return from;
    }
}
