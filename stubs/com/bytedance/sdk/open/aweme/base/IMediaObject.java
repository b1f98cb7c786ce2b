package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the Douyin OpenSDK's IMediaObject: the media of a share, as paths Douyin may read.
 */
public interface IMediaObject {
    java.util.ArrayList<String> getPaths();
}
