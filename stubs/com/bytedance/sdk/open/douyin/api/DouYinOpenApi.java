package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;

/**
 * Stand-in for the Douyin OpenSDK's DouYinOpenApi, share part only (see DouYinOpenApiFactory).
 */
public interface DouYinOpenApi {
    boolean handleIntent(Intent intent, IApiEventHandler handler);

    boolean isAppInstalled();

    boolean isAppSupportShare();

    boolean isAppSupportShareToPublish();

    boolean isAppSupportShareToContacts();

    boolean share(Share.Request request);

    boolean shareToContacts(ShareToContact.Request request);
}
