package com.bytedance.sdk.open.aweme.common.model;

/**
 * Stand-in for the Douyin OpenSDK's BaseReq: a request to Douyin, with the activity of this app
 * that Douyin answers to.
 */
public abstract class BaseReq {
    public String callerLocalEntry;
}
