package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsImageResourceBean: one image, as a Uri the app may read.
 */
public class XhsImageResourceBean {
    public final Uri uri;

    public XhsImageResourceBean(Uri uri) {
        this.uri = uri;
    }
}
