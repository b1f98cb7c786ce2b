package com.bytedance.sdk.open.aweme.base.openentity;

/**
 * Stand-in for the Douyin OpenSDK's HashtagTitleMarker: a hashtag in a post's title; it needs a name.
 */
public class HashtagTitleMarker extends PublishTitleMarker {
    public String name;

    @Override
    public boolean checkArgs() {
        return name != null && !name.isEmpty() && start >= 0;
    }
}
