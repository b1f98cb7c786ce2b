package com.bytedance.sdk.open.aweme.common.model;

/**
 * Stand-in for the Douyin OpenSDK's BaseResp: the outcome Douyin sends back for a request.
 */
public abstract class BaseResp {
    public int errorCode;
    public String errorMsg = "";
}
