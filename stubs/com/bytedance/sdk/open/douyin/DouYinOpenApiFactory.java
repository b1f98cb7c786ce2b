package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.base.openentity.PublishTitleMarker;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Stand-in for the Douyin OpenSDK's DouYinOpenApiFactory and its DouYinOpenApi, share part only:
 * init keeps the client key; the API asks the PackageManager whether Douyin (or Douyin Lite) is
 * installed and which version (publishing needs 14.8.0, sharing to friends 11.4.0); share and
 * shareToContacts hand the title, hashtags and media Uris to the Douyin app as an Intent to its
 * package; handleIntent reads the answer Douyin sends to the request's callerLocalEntry activity
 * and hands a Share.Response or ShareToContact.Response to the handler.
 * <p>
 * Answer protocol of this stand-in: extra {@link #KEY_TYPE} ({@link #TYPE_SHARE_RESP} or
 * {@link #TYPE_CONTACT_RESP}), {@link #KEY_ERROR_CODE}, {@link #KEY_ERROR_MSG},
 * {@link #KEY_SUB_ERROR_CODE} (share only) and {@link #KEY_STATE}.
 */
public class DouYinOpenApiFactory {
    public static final String PACKAGE_DOUYIN = "com.ss.android.ugc.aweme";
    public static final String PACKAGE_DOUYIN_LITE = "com.ss.android.ugc.aweme.lite";
    public static final String ACTION_SHARE = "com.ss.android.ugc.aweme.opensdk.action.SHARE";
    public static final String ACTION_SHARE_TO_CONTACT = "com.ss.android.ugc.aweme.opensdk.action.SHARE_TO_CONTACT";
    public static final String KEY_CLIENT_KEY = "_aweme_open_sdk_params_client_key";
    public static final String KEY_CALLER_PACKAGE = "_aweme_open_sdk_params_caller_package";
    public static final String KEY_CALLER_LOCAL_ENTRY = "_aweme_open_sdk_params_caller_local_entry";
    public static final String KEY_STATE = "_aweme_open_sdk_params_state";
    public static final String KEY_TITLE = "_aweme_open_sdk_params_title";
    public static final String KEY_HASHTAGS = "_aweme_open_sdk_params_hashtag_list";
    public static final String KEY_MEDIA_TYPE = "_aweme_open_sdk_params_media_type";
    public static final String KEY_MEDIA_PATHS = "_aweme_open_sdk_params_media_paths";
    public static final String KEY_SHARE_TO_PUBLISH = "_aweme_open_sdk_params_share_to_publish";
    public static final String KEY_NEW_SHARE = "_aweme_open_sdk_params_new_share";
    public static final String KEY_TYPE = "_aweme_open_sdk_params_type";
    public static final String KEY_ERROR_CODE = "_aweme_open_sdk_params_error_code";
    public static final String KEY_ERROR_MSG = "_aweme_open_sdk_params_error_msg";
    public static final String KEY_SUB_ERROR_CODE = "_aweme_open_sdk_params_sub_error_code";
    public static final String TYPE_SHARE_RESP = "share_resp";
    public static final String TYPE_CONTACT_RESP = "share_to_contact_resp";
    public static final String MEDIA_IMAGE = "image";
    public static final String MEDIA_VIDEO = "video";

    private static DouYinOpenConfig config;

    public static boolean init(DouYinOpenConfig douYinOpenConfig) {
        if (douYinOpenConfig == null || douYinOpenConfig.clientKey == null || douYinOpenConfig.clientKey.isEmpty()) {
            return false;
        }
        config = douYinOpenConfig;
        return true;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (config == null || activity == null) {
            return null;
        }
        return new DouYinOpenApiImpl(activity, config.clientKey);
    }

    private static final class DouYinOpenApiImpl implements DouYinOpenApi {
        private final WeakReference<Activity> activityRef;
        private final Context context;
        private final String clientKey;

        DouYinOpenApiImpl(Activity activity, String clientKey) {
            this.activityRef = new WeakReference<>(activity);
            this.context = activity.getApplicationContext();
            this.clientKey = clientKey;
        }

        private PackageInfo installed() {
            for (String name : new String[]{PACKAGE_DOUYIN, PACKAGE_DOUYIN_LITE}) {
                try {
                    return context.getPackageManager().getPackageInfo(name, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return null;
        }

        /** Whether the installed Douyin's versionName is at least the given one. */
        private boolean versionAtLeast(String minimum) {
            PackageInfo info = installed();
            if (info == null || info.versionName == null) {
                return false;
            }
            String[] have = info.versionName.split("\\.");
            String[] need = minimum.split("\\.");
            for (int i = 0; i < need.length; i++) {
                int h;
                try {
                    h = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D.*", "")) : 0;
                } catch (NumberFormatException e) {
                    h = 0;
                }
                int n = Integer.parseInt(need[i]);
                if (h != n) {
                    return h > n;
                }
            }
            return true;
        }

        @Override
        public boolean isAppInstalled() {
            return installed() != null;
        }

        @Override
        public boolean isAppSupportShare() {
            return installed() != null;
        }

        @Override
        public boolean isAppSupportShareToPublish() {
            return versionAtLeast("14.8.0");
        }

        @Override
        public boolean isAppSupportShareToContacts() {
            return versionAtLeast("11.4.0");
        }

        @Override
        public boolean share(Share.Request request) {
            if (request == null || !isAppSupportShare()) {
                return false;
            }
            Intent intent = newIntent(ACTION_SHARE, request.callerLocalEntry, request.mMediaContent);
            intent.putExtra(KEY_STATE, request.mState);
            intent.putExtra(KEY_SHARE_TO_PUBLISH, request.shareToPublish);
            intent.putExtra(KEY_NEW_SHARE, request.newShare);
            if (request.shareParam != null && request.shareParam.titleObject != null) {
                intent.putExtra(KEY_TITLE, request.shareParam.titleObject.title);
                ArrayList<String> hashtags = new ArrayList<>();
                for (PublishTitleMarker marker : request.shareParam.titleObject.markers) {
                    if (marker instanceof HashtagTitleMarker) {
                        hashtags.add(((HashtagTitleMarker) marker).name);
                    }
                }
                intent.putStringArrayListExtra(KEY_HASHTAGS, hashtags);
            }
            return start(intent);
        }

        @Override
        public boolean shareToContacts(ShareToContact.Request request) {
            if (request == null || !isAppSupportShareToContacts()) {
                return false;
            }
            return start(newIntent(ACTION_SHARE_TO_CONTACT, request.callerLocalEntry, request.mMediaContent));
        }

        private Intent newIntent(String action, String callerLocalEntry, MediaContent content) {
            PackageInfo info = installed();
            Intent intent = new Intent(action);
            intent.setPackage(info != null ? info.packageName : PACKAGE_DOUYIN);
            intent.putExtra(KEY_CLIENT_KEY, clientKey);
            intent.putExtra(KEY_CALLER_PACKAGE, context.getPackageName());
            intent.putExtra(KEY_CALLER_LOCAL_ENTRY, callerLocalEntry);
            if (content != null && content.mMediaObject != null) {
                intent.putExtra(KEY_MEDIA_TYPE, content.mMediaObject instanceof ImageObject ? MEDIA_IMAGE : MEDIA_VIDEO);
                ArrayList<String> paths = content.mMediaObject.getPaths();
                intent.putStringArrayListExtra(KEY_MEDIA_PATHS, paths == null ? new ArrayList<>() : paths);
            }
            return intent;
        }

        private boolean start(Intent intent) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            Bundle extras = intent.getExtras();
            String type = extras == null ? null : extras.getString(KEY_TYPE);
            BaseResp resp;
            if (TYPE_SHARE_RESP.equals(type)) {
                Share.Response share = new Share.Response();
                share.subErrorCode = extras.getInt(KEY_SUB_ERROR_CODE, 0);
                share.state = extras.getString(KEY_STATE);
                resp = share;
            } else if (TYPE_CONTACT_RESP.equals(type)) {
                resp = new ShareToContact.Response();
            } else {
                handler.onErrorIntent(intent);
                return false;
            }
            resp.errorCode = extras.getInt(KEY_ERROR_CODE, 0);
            String message = extras.getString(KEY_ERROR_MSG);
            resp.errorMsg = message == null ? "" : message;
            handler.onResp(resp);
            return true;
        }
    }
}
