package com.sina.weibo.sdk.api;

import android.net.Uri;

/**
 * Stand-in for the Weibo SDK's VideoSourceObject: the video of a Weibo post, as a Uri Weibo may read.
 */
public class VideoSourceObject {
    public Uri videoPath;
}
