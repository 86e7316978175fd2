// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class AtomicSequenceConverter extends UnaryExpression {

    private final AtomicType requiredItemType;
    private ConversionRules rules;
    private Converter converter;

    public static final ToStringMappingFunction TO_STRING_MAPPER = new ToStringMappingFunction();

    public AtomicSequenceConverter(Expression sequence, AtomicType requiredItemType) {
        super(sequence);
        this.requiredItemType = requiredItemType;
    }

    public void allocateConverter(Configuration config, boolean allowNull) {
        rules = config.getConversionRules();
        ItemType source = getBaseExpression().getItemType();
        converter = source instanceof AtomicType ? rules.getConverter((AtomicType) source, requiredItemType) : null;
    }

    public Converter getConverter() {
        return converter;
    }

    protected OperandRole getOperandRole() {
        return OperandRole.ABSORB;
    }

    public ItemType getItemType() {
        return requiredItemType;
    }

    public Expression copy(RebindingMap rebindings) {
        AtomicSequenceConverter c = new AtomicSequenceConverter(getBaseExpression().copy(rebindings), requiredItemType);
        c.rules = rules;
        c.converter = converter;
        return c;
    }

    /**
     * This stub reads the whole base sequence into a list before returning. It converts each item
     * with the static Converter.convert, not the converter set up by allocateConverter. The engine
     * instead converts items lazily as the iterator is read.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator it = getBaseExpression().iterate(context);
        try {
            for (Item item = it.next(); item != null; item = it.next()) {
                result.add(Converter.convert((AtomicValue) item, requiredItemType, rules));
            }
        } catch (ValidationException e) {
            throw new XPathException(e.getMessage(), "FORG0001");
        }
        return new ListIterator(result);
    }

    public static class ToStringMappingFunction implements ItemMappingFunction {
        public Item mapItem(Item item) {
            return StringValue.makeStringValue(item.getStringValueCS());
        }
    }

    public static class AtomicSequenceMappingFunction implements ItemMappingFunction {
        private Converter converter;

        public void setConverter(Converter converter) {
            this.converter = converter;
        }

        public Item mapItem(Item item) throws XPathException {
            return converter.convert((AtomicValue) item).asAtomic();
        }
    }
}
