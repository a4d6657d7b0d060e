package com.example.prize;

/**
 * An item held up while it is used. The client reads {@link #heldStyle()} to pose the arm and the
 * item (see the client's HeldPoses).
 */
public interface HeldUse {

    /** How the item is held while in use. */
    enum Style {
        /** Held at the mouth with a lick stroke (the lollipop). */
        LICK,
        /** Raised to the mouth with a buzz (the kazoo). */
        TOOT,
        /** Shaken in front of the holder (the snow globe and the eight ball). */
        SHAKE
    }

    /**
     * Must return the same value on both sides, because the client poses the arm from it.
     */
    Style heldStyle();
}
