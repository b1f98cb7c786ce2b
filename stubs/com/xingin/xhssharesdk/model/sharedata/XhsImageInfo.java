package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsImageInfo: the images of a note.
 */
public class XhsImageInfo {
    public final List<XhsImageResourceBean> imageResourceBeans;

    public XhsImageInfo(List<XhsImageResourceBean> imageResourceBeans) {
        this.imageResourceBeans = imageResourceBeans;
    }
}
