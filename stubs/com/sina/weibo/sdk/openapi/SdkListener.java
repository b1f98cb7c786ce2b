package com.sina.weibo.sdk.openapi;

/**
 * Stand-in for the Weibo SDK's SdkListener: the outcome of IWBAPI.registerApp.
 */
public interface SdkListener {
    void onInitSuccess();

    void onInitFailure(Exception e);
}
