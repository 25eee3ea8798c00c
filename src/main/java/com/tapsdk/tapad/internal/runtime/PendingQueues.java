/*
 * Holds two flags fixed at construction and two initially empty lists; it has no behavior, so its
 * users decide what the lists hold.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;

public final class PendingQueues {
    public final boolean flagOne;
    public final boolean flagTwo;
    public final ArrayList first = new ArrayList();
    public final ArrayList second = new ArrayList();

    public PendingQueues(boolean flagOne, boolean flagTwo) {
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }
}
