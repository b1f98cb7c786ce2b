package com.bytedance.sdk.open.aweme.base;

import com.bytedance.sdk.open.aweme.base.openentity.PublishTitleMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Douyin OpenSDK's TitleObject: the post's title and its markers (hashtags);
 * a marker that fails its own check is left out.
 */
public class TitleObject {
    public String title;
    public List<PublishTitleMarker> markers = new ArrayList<>();

    public boolean addMarker(PublishTitleMarker marker) {
        if (marker == null || !marker.checkArgs()) {
            return false;
        }
        return markers.add(marker);
    }
}
