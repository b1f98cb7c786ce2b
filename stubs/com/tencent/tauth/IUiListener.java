package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's (com.tencent.tauth) IUiListener: the callbacks through which
 * Tencent reports the outcome of a share handed to the QQ app.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
