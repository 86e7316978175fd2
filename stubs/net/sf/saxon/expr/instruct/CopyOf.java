// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.Collections;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

public class CopyOf extends Expression {

    private final Operand selectOp;

    /**
     * Keeps only select. Saxon also honours the namespace, validation and attribute flags.
     */
    public CopyOf(Expression select, boolean copyNamespaces, int validation, SchemaType schemaType,
                  boolean rejectDuplicateAttributes) {
        selectOp = new Operand(this, select, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return Collections.singletonList(selectOp);
    }

    public ItemType getItemType() {
        return selectOp.getChildExpression().getItemType();
    }
}
