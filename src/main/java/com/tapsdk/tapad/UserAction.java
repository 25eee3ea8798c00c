/*
 * Immutable record of one reported user action: all four fields are set once in the constructor,
 * and no range check is made on the amount or the win status.
 */
package com.tapsdk.tapad;

/**
 * One action of the app's user that the app reports: its type, when it happened (ms since the
 * epoch), an amount, and whether it was a win (1) or not (0).
 */
public final class UserAction {
    public final int actionType;
    public final long actionTime;
    public final long amount;
    public final int winStatus;

    public UserAction(int actionType, long actionTime, long amount, int winStatus) {
        this.actionType = actionType;
        this.actionTime = actionTime;
        this.amount = amount;
        this.winStatus = winStatus;
    }
}
