package com.welromex.ee.stream;

/**
 * The Sweep of a trigger pattern describes the extent to which the Trigger is obliged
 * to go beyond the stream of events that selected the trigger pattern itself.
 */


public enum Sweep {

    /**
     * Sweep of MOTIONLESS means that no more parsing-like activity is required;
     * the trigger pattern involves only the current node
     */

    MOTIONLESS,

    /**
     * Sweep of CONSUMING means that the additional activity required is only to consume the
     * descendants of any matched element
     */

    CONSUMING,

    /**
     * Sweep of FREE_RANGING means that the activity required will extend beyond the
     * consumption of descendant elements, and may include reading backwards/forwards
     * along the containing sequence, as well as upwards/downwards beyond the element
     * in question.
     */

    FREE_RANGING;

    /**
     * Return the wider of two sweeps.
     * */

    public static Sweep wider(Sweep s1, Sweep s2) {
        // The sweeps are ordered MOTIONLESS < CONSUMING < FREE_RANGING and the wider one is
        // returned, so the result does not depend on argument order; for example, wider(CONSUMING,
        // MOTIONLESS) is CONSUMING.
        switch (s1) {
          case FREE_RANGING:
            return s1;
          case CONSUMING:
            return s2 == FREE_RANGING ? s2 : s1;
          case MOTIONLESS:
            return s2;
          default:
            // This is reached only if a new constant is added to the enum without a matching case
            // here.
            throw new IllegalArgumentException();
        }
    }
}
