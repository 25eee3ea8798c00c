package com.tapsdk.tapad.internal;

/** Callback for a load result. */
public interface LoadCallback {
    void onLoad(RewardVideoAdImpl ad);

    void onFail(Exception e);
}
