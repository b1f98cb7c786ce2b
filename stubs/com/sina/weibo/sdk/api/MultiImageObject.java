package com.sina.weibo.sdk.api;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Stand-in for the Weibo SDK's MultiImageObject: the images of a Weibo post, as Uris Weibo may read.
 */
public class MultiImageObject {
    public ArrayList<Uri> imageList;
}
