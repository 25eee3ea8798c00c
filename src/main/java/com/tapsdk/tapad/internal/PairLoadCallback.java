package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.constants.ErrorCodeEnum;

/**
 * Forwards a load result of {@code child} to {@code owner}:
 * <ul>
 *   <li>On success: owner.onLoaded(child, ad)</li>
 *   <li>On failure: if owner.detachChild(child) succeeds, child is disposed and owner reports the failure</li>
 * </ul>
 */
public final class PairLoadCallback implements LoadCallback {

    public final RewardVideoAdImpl owner, child;

    public PairLoadCallback(RewardVideoAdImpl owner, RewardVideoAdImpl child) {
        this.owner = owner;
        this.child = child;
    }

    @Override
    public void onLoad(RewardVideoAdImpl ad) {
        owner.onLoaded(child, ad);
    }

    @Override
    public void onFail(Exception e) {
        // A false return means the child was already detached elsewhere, so this failure is
        // ignored.
        if (!owner.detachChild(child))
            return;
        child.dispose();
        owner.deliverFailure(false, ErrorMapper.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()), ErrorMapper.errorMessage(e));
    }
}
