package com.bytedance.sdk.open.aweme.base.openentity;

/**
 * Stand-in for the Douyin OpenSDK's PublishTitleMarker: a marker placed in a post's title.
 */
public abstract class PublishTitleMarker {
    public int start;

    public abstract boolean checkArgs();
}
