package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin OpenSDK's VideoObject: videos to share, as Uri strings Douyin may read.
 */
public class VideoObject implements IMediaObject {
    public ArrayList<String> mVideoPaths;

    @Override
    public ArrayList<String> getPaths() {
        return mVideoPaths;
    }
}
