package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsShareSdk: registerApp keeps the app key and config;
 * shareNote opens XhsShareActivity, which hands the note (title, text, image / video / cover Uris)
 * to the Xiaohongshu app as an Intent to its package and reports the app's answer to the share
 * callback: onSuccess, or onError2 with {@link #ERROR_CANCEL} when the user backs out, or with the
 * app's error code.
 * <p>
 * Answer protocol of this stand-in: RESULT_OK with extra {@link #KEY_RESULT_CODE} 0 (or absent) is
 * a success, another code an error with {@link #KEY_RESULT_MESSAGE}; RESULT_CANCELED is a cancel.
 */
public class XhsShareSdk {
    public static final String PACKAGE_XHS = "com.xingin.xhs";
    public static final String ACTION_SHARE_NOTE = "com.xingin.xhs.action.SHARE_NOTE";
    public static final String KEY_APP_KEY = "xhs_share_app_key";
    public static final String KEY_SESSION_ID = "xhs_share_session_id";
    public static final String KEY_TITLE = "xhs_share_note_title";
    public static final String KEY_CONTENT = "xhs_share_note_content";
    public static final String KEY_IMAGES = "xhs_share_note_images";
    public static final String KEY_VIDEO = "xhs_share_note_video";
    public static final String KEY_COVER = "xhs_share_note_cover";
    public static final String KEY_RESULT_CODE = "xhs_share_result_code";
    public static final String KEY_RESULT_MESSAGE = "xhs_share_result_message";
    /** The user cancelled in the Xiaohongshu app. */
    public static final int ERROR_CANCEL = -20400003;
    public static final int ERROR_NOT_REGISTERED = -20400001;
    public static final int ERROR_START_FAILED = -20400002;
    public static final int ERROR_EMPTY_APP_KEY = -20100001;

    private static String appKey;
    private static XhsShareGlobalConfig config;
    private static XhsShareCallback shareCallback;

    public static void registerApp(Context context, String key, XhsShareGlobalConfig globalConfig,
                                   XhsShareRegisterCallback callback) {
        if (key == null || key.isEmpty()) {
            appKey = null;
            if (callback != null) {
                callback.onError(ERROR_EMPTY_APP_KEY, "app key is empty", null);
            }
            return;
        }
        appKey = key;
        config = globalConfig == null ? new XhsShareGlobalConfig() : globalConfig;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static String shareNote(Context context, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        if (appKey == null) {
            dispatchError(sessionId, ERROR_NOT_REGISTERED, "registerApp has not succeeded", null);
            return sessionId;
        }
        Intent intent = new Intent(context, XhsShareActivity.class);
        intent.putExtra(KEY_APP_KEY, appKey);
        intent.putExtra(KEY_SESSION_ID, sessionId);
        intent.putExtra(KEY_TITLE, note.getTitle());
        intent.putExtra(KEY_CONTENT, note.getContent());
        if (note.getImageInfo() != null) {
            ArrayList<Uri> images = new ArrayList<>();
            for (XhsImageResourceBean bean : note.getImageInfo().imageResourceBeans) {
                if (bean != null && bean.uri != null) {
                    images.add(bean.uri);
                }
            }
            intent.putParcelableArrayListExtra(KEY_IMAGES, images);
        }
        if (note.getVideoInfo() != null) {
            if (note.getVideoInfo().video != null) {
                intent.putExtra(KEY_VIDEO, note.getVideoInfo().video.uri);
            }
            if (note.getVideoInfo().cover != null) {
                intent.putExtra(KEY_COVER, note.getVideoInfo().cover.uri);
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            dispatchError(sessionId, ERROR_START_FAILED, "cannot open the share page", e);
        }
        return sessionId;
    }

    static void dispatchSuccess(String sessionId) {
        if (shareCallback != null) {
            shareCallback.onSuccess(sessionId);
        }
    }

    static void dispatchError(String sessionId, int code, String message, Throwable throwable) {
        if (shareCallback != null) {
            shareCallback.onError(sessionId, code, message, throwable);
            shareCallback.onError2(sessionId, code, code, message, throwable);
        }
    }

    static boolean isLogEnabled() {
        return config != null && config.isEnableLog();
    }
}
