/*
 * On success, the callback wraps the ad in a new RewardVideoAdWrapper, stores it as the owner's
 * wrapper, and reports it to the listener as loaded and then cached. On failure, ErrorMapper's
 * code, defaulting to INTERNAL_ERROR, and its message are reported. With a null listener, nothing
 * is wrapped or reported.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;

/** Delivers a reward video load result to the app's listener. */
public final class RewardVideoLoadCallback implements LoadCallback {

    public final RewardVideoAdImpl owner;
    public final TapAdNative.RewardVideoAdListener listener;

    public RewardVideoLoadCallback(RewardVideoAdImpl owner, TapAdNative.RewardVideoAdListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onLoad(RewardVideoAdImpl ad) {
        if (listener == null) return;
        RewardVideoAdWrapper wrapper = new RewardVideoAdWrapper(ad);
        // The wrapper is attached to owner, which need not be the loaded ad.
        owner.wrapper = wrapper;
        listener.onRewardVideoAdLoad(wrapper);
        listener.onRewardVideoCached(wrapper);
    }

    @Override
    public void onFail(Exception e) {
        if (listener != null)
            listener.onError(ErrorMapper.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()), ErrorMapper.errorMessage(e));
    }
}
