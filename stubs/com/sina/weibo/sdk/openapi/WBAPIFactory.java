/*
 * Imitates the Weibo share flow with plain Intents: shareMessage sends nothing until registerApp
 * has accepted an app key, and only a share that actually started arms doResultIntent, which then
 * reports one outcome to a non-null callback and ignores further results until the next share
 * starts.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;

/**
 * Stand-in for the Weibo SDK's WBAPIFactory and its IWBAPI, share part only: registerApp accepts
 * an AuthInfo with an app key; isWBAppInstalled asks the PackageManager for com.sina.weibo;
 * shareMessage hands the post to the Weibo app as an Intent to its package (text, image Uris,
 * video Uri, super topic; Uris readable by Weibo), started for result with {@link #REQUEST_SHARE};
 * doResultIntent turns the result of that share into WbShareCallback calls.
 * <p>
 * Result protocol of this stand-in: the extra {@link #KEY_RESP_ERRCODE} is 0 (sent), 1 (cancelled)
 * or 2 (failed, with {@link #KEY_RESP_ERRSTR}); no result data means the user came back without
 * posting (cancelled).
 */
public class WBAPIFactory {
    public static final int REQUEST_SHARE = 10001;
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    public static final String PACKAGE_WEIBO = "com.sina.weibo";
    public static final String KEY_APP_KEY = "_weibo_appKey";
    public static final String KEY_TEXT = "_weibo_message_text";
    public static final String KEY_IMAGES = "_weibo_message_multi_image";
    public static final String KEY_VIDEO = "_weibo_message_video_source";
    public static final String KEY_SUPER_GROUP = "_weibo_message_super_group";
    public static final String KEY_SUPER_GROUP_SECTION = "_weibo_message_super_group_section";
    public static final String KEY_RESP_ERRCODE = "_weibo_resp_errcode";
    public static final String KEY_RESP_ERRSTR = "_weibo_resp_errstr";
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    public static IWBAPI createWBAPI(Context context) {
        return new WBAPIImpl(context);
    }

    private static final class WBAPIImpl implements IWBAPI {
        private final Context context;
        private AuthInfo authInfo;
        private boolean loggerEnable = true;
        private boolean sharePending = false;

        WBAPIImpl(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        private void log(String message) {
            if (loggerEnable) {
                Log.d("WBAPI", message);
            }
        }

        @Override
        public void setLoggerEnable(boolean enable) {
            loggerEnable = enable;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            if (authInfo == null || authInfo.getAppKey() == null || authInfo.getAppKey().isEmpty()) {
                this.authInfo = null;
                if (listener != null) {
                    listener.onInitFailure(new IllegalArgumentException("app key is empty"));
                }
                return;
            }
            this.authInfo = authInfo;
            if (listener != null) {
                listener.onInitSuccess();
            }
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(PACKAGE_WEIBO, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            if (authInfo == null) {
                log("shareMessage: app not registered");
                return;
            }
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(PACKAGE_WEIBO);
            intent.putExtra(KEY_APP_KEY, authInfo.getAppKey());
            ArrayList<Uri> uris = new ArrayList<>();
            if (message.textObject != null) {
                intent.putExtra(KEY_TEXT, message.textObject.text);
            }
            if (message.multiImageObject != null && message.multiImageObject.imageList != null) {
                intent.putParcelableArrayListExtra(KEY_IMAGES, message.multiImageObject.imageList);
                uris.addAll(message.multiImageObject.imageList);
            }
            if (message.videoSourceObject != null && message.videoSourceObject.videoPath != null) {
                intent.putExtra(KEY_VIDEO, message.videoSourceObject.videoPath);
                uris.add(message.videoSourceObject.videoPath);
            }
            if (message.superGroupObject != null) {
                intent.putExtra(KEY_SUPER_GROUP, message.superGroupObject.sgName);
                intent.putExtra(KEY_SUPER_GROUP_SECTION, message.superGroupObject.secName);
            }
            if (!uris.isEmpty()) {
                ClipData clip = ClipData.newRawUri(null, uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clip.addItem(new ClipData.Item(uris.get(i)));
                }
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                activity.startActivityForResult(intent, REQUEST_SHARE);
                sharePending = true;
            } catch (ActivityNotFoundException e) {
                // clientOnly: there is no web fallback in this stand-in
                log("shareMessage: Weibo app not found, clientOnly=" + clientOnly);
            }
        }

        /** Only authorisation results are handled here; this stand-in starts no authorisation. */
        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            log("authorizeCallback: no authorisation pending, requestCode=" + requestCode);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (!sharePending || callback == null) {
                return;
            }
            sharePending = false;
            if (data == null || !data.hasExtra(KEY_RESP_ERRCODE)) {
                callback.onCancel();
                return;
            }
            int code = data.getIntExtra(KEY_RESP_ERRCODE, ERR_FAIL);
            if (code == ERR_OK) {
                callback.onComplete();
            } else if (code == ERR_CANCEL) {
                callback.onCancel();
            } else {
                String message = data.getStringExtra(KEY_RESP_ERRSTR);
                callback.onError(new UiError(code, message == null ? "" : message, null));
            }
        }
    }
}
