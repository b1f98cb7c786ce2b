package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

/**
 * Stand-in for the Weibo SDK's WbShareCallback: the outcome of a share, delivered by
 * IWBAPI.doResultIntent.
 */
public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
