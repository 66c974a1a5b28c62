package com.zalvovan.core;

/** The stages of the session, in order. */
public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED, SIGNED;

    /** Negative when this stage comes before the other. */
    public int compare(SessionStatus other) {
        // For example, INITIALIZING.compare(SIGNED) is 1 - 3 = -2. Reordering the constants
        // changes every comparison.
        return ordinal() - other.ordinal();
    }
}
