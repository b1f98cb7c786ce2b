package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin OpenSDK's ImageObject: images to share, as Uri strings Douyin may read.
 */
public class ImageObject implements IMediaObject {
    public ArrayList<String> mImagePaths;

    @Override
    public ArrayList<String> getPaths() {
        return mImagePaths;
    }
}
