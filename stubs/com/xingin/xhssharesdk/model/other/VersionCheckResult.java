package com.xingin.xhssharesdk.model.other;

/**
 * Stand-in for the Xiaohongshu share SDK's VersionCheckResult: 0 the app can take a note share,
 * -1 not installed, -2 the installed version cannot.
 */
public class VersionCheckResult {
    public int checkResultCode;
    public String errorMessage;

    public VersionCheckResult(int checkResultCode, String errorMessage) {
        this.checkResultCode = checkResultCode;
        this.errorMessage = errorMessage;
    }
}
