package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * Static information about the context item that also carries its streaming posture, and
 * whether the strict streamability rules apply.
 */
public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * The context of a global variable or parameter with no select expression: any item, possibly
     * absent, grounded.
     */
    public static final ContextItemStaticInfoEE DEFAULT =
            new ContextItemStaticInfoEE(AnyItemType.getInstance(), true);

    private Posture contextItemPosture;
    /**
     * This defaults to false: the extensions apply unless strict rules are set.
     */
    private boolean strictStreamabilityRules;

    /**
     * Create the information for a grounded (not streamed) context item.
     */
    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined) {
        // Without a posture the context item is taken as grounded.
        this(itemType, maybeUndefined, Posture.GROUNDED);
    }

    /**
     * Create the information for a context item with the given posture.
     */
    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined, Posture contextItemPosture) {
        super(itemType, maybeUndefined);
        this.contextItemPosture = contextItemPosture;
    }

    /**
     * Get the posture of the context item.
     */
    public Posture getContextItemPosture() {
        return contextItemPosture;
    }

    /**
     * Say that the context item is a streamed node being strided over.
     */
    @Override
    public void setContextPostureStriding() {
        // The base class is overridden so the posture is recorded here, where
        // getContextItemPosture reads it.
        contextItemPosture = Posture.STRIDING;
    }

    /**
     * Say whether the strict (guaranteed-streamability) rules apply, rather than the extensions.
     */
    public void setStrictStreamabilityRules(boolean strict) {
        strictStreamabilityRules = strict;
    }
}
