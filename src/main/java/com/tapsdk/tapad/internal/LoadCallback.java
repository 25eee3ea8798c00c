package com.tapsdk.tapad.internal;

/** Callback for a load result. */
public interface LoadCallback {
    void onLoad(ErrorMapper ad);

    void onFail(Exception e);
}
