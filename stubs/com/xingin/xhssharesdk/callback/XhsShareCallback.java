package com.xingin.xhssharesdk.callback;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsShareCallback: the outcome of a note share, on the
 * main thread (onError is the older form of onError2).
 */
public interface XhsShareCallback {
    void onSuccess(String sessionId);

    void onError(String sessionId, int errorCode, String errorMessage, Throwable throwable);

    void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMessage, Throwable throwable);
}
