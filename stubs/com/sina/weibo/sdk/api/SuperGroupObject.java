package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's SuperGroupObject: the super topic (and its section) a post goes to.
 */
public class SuperGroupObject {
    public String sgName;
    public String secName;
}
