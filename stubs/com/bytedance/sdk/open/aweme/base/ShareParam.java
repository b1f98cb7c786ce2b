package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the Douyin OpenSDK's ShareParam: the title of the post a share opens.
 */
public class ShareParam {
    public TitleObject titleObject;
}
