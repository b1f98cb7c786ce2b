package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's DefaultUiListener: an IUiListener whose callbacks do nothing
 * until overridden.
 */
public class DefaultUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int code) {
    }
}
