package com.bytedance.sdk.open.douyin;

/**
 * Stand-in for the Douyin OpenSDK's DouYinOpenConfig: the client key the app registers with.
 */
public class DouYinOpenConfig {
    public String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
