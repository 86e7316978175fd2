package com.welromex.ee.stream;

/**
 * The result of the streamability analysis of an expression: the posture of its result, and the
 * sweep (how far it moves through the streamed input). Instances are immutable.
 */

public class PostureAndSweep {

    /**
     * The result of an expression that does not touch the streamed input.
     */

    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS =
            new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);

    /**
     * The result of an expression that cannot be streamed.
     */

    public static final PostureAndSweep ROAMING_AND_FREE_RANGING =
            new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);

    private final Posture posture;
    private final Sweep sweep;

    /**
     * Pair a posture with a sweep.
     */

    public PostureAndSweep(Posture posture, Sweep sweep) {
        // Both fields are final and set once, so the shared constants can be handed to any caller.
        this.posture = posture;
        this.sweep = sweep;
    }

    /**
     * Get the posture of the expression's result.
     */

    public Posture getPosture() {
        return posture;
    }

    /**
     * Get the sweep of the expression.
     */

    public Sweep getSweep() {
        return sweep;
    }
}
