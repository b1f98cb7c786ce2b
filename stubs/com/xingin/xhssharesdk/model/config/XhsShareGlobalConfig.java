/*
 * Stores three share settings; each setter returns this object so calls can be chained.
 */
package com.xingin.xhssharesdk.model.config;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsShareGlobalConfig: logging, cache clearing and the
 * FileProvider authority of the sharing app.
 */
public class XhsShareGlobalConfig {
    private boolean enableLog;
    private boolean clearCacheWhenShareComplete;
    private String fileProviderAuthority;

    public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isClearCacheWhenShareComplete() {
        return clearCacheWhenShareComplete;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }
}
