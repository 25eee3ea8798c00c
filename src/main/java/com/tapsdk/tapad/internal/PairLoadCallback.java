package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.constants.ErrorCodeEnum;

/**
 * Forwards a load result of {@code second} to {@code first}:
 * <ul>
 *   <li>On success: first.onLoaded(second, model)</li>
 *   <li>On failure: if first.detachChild(second) succeeds, second is disposed and first reports the failure</li>
 * </ul>
 */
public final class PairLoadCallback implements LoadCallback {

    public final RewardVideoAdImpl first, second;

    public PairLoadCallback(RewardVideoAdImpl first, RewardVideoAdImpl second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onLoad(RewardVideoAdImpl ad) {
        first.onLoaded(second, ad);
    }

    @Override
    public void onFail(Exception e) {
        // A false return means the child was already detached elsewhere, so this failure is
        // ignored.
        if (!first.detachChild(second))
            return;
        second.dispose();
        first.deliverFailure(false, ErrorMapper.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()), ErrorMapper.errorMessage(e));
    }
}
