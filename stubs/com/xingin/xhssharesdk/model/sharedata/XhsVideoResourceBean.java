package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsVideoResourceBean: one video, as a Uri the app may read.
 */
public class XhsVideoResourceBean {
    public final Uri uri;

    public XhsVideoResourceBean(Uri uri) {
        this.uri = uri;
    }
}
