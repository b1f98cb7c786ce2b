/*
 * Holds a note's title, text, images and video, each stored and returned as given.
 */
package com.xingin.xhssharesdk.model.sharedata;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsNote: title, text and images or video of a note.
 */
public class XhsNote {
    private String title;
    private String content;
    private XhsImageInfo imageInfo;
    private XhsVideoInfo videoInfo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public XhsImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(XhsImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public XhsVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(XhsVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
}
