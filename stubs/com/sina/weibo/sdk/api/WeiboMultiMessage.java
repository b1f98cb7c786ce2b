package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's WeiboMultiMessage: the parts of one Weibo post.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public MultiImageObject multiImageObject;
    public VideoSourceObject videoSourceObject;
    public SuperGroupObject superGroupObject;
}
