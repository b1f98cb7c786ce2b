package com.xingin.xhssharesdk.model.sharedata;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsVideoInfo: the video of a note and its cover.
 */
public class XhsVideoInfo {
    public final XhsVideoResourceBean video;
    public final XhsImageResourceBean cover;

    public XhsVideoInfo(XhsVideoResourceBean video, XhsImageResourceBean cover) {
        this.video = video;
        this.cover = cover;
    }
}
