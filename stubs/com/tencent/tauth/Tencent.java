package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the QQ Connect SDK's Tencent (com.tencent.tauth), share part only: it checks with
 * the PackageManager that QQ (or TIM / QQ Lite) is installed, hands a share to the QQ app as an
 * Intent to its package carrying the given Bundle (local files as content Uris of the FileProvider
 * named in createInstance, readable by QQ), started for result with request code 10103 (QQ) or
 * 10104 (QZone), and turns the result the host activity receives into IUiListener callbacks.
 * <p>
 * Result protocol of this stand-in: RESULT_CANCELED means cancelled; otherwise the extra
 * {@link #KEY_ERROR_CODE} (0 if absent) with {@link #KEY_ERROR_MSG} / {@link #KEY_ERROR_DETAIL}
 * tells an error from a success whose {@link #KEY_RESPONSE} is handed to onComplete.
 */
public class Tencent {
    private static final String TAG = "Tencent";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
    public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
    public static final String ACTION_PUBLISH_TO_QZONE = "com.tencent.tauth.action.PUBLISH_TO_QZONE";
    public static final String KEY_APP_ID = "appid";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";
    public static final String KEY_RESPONSE = "key_response";
    /** Error code when no QQ app can take the share. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    static final String PACKAGE_QQ = "com.tencent.mobileqq";
    static final String PACKAGE_TIM = "com.tencent.tim";
    static final String PACKAGE_QQ_LITE = "com.tencent.qqlite";

    private static boolean isPermissionGranted = false;

    private final String appId;
    private final Context context;
    private final String authorities;

    private Tencent(String appId, Context context, String authorities) {
        this.appId = appId;
        this.context = context;
        this.authorities = authorities;
    }

    /** The user's consent to the SDK's privacy terms; no instance is created before it. */
    public static void setIsPermissionGranted(boolean granted) {
        isPermissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        if (!isPermissionGranted) {
            Log.w(TAG, "createInstance: permission not granted");
            return null;
        }
        if (appId == null || appId.isEmpty() || context == null) {
            Log.w(TAG, "createInstance: appId or context is empty");
            return null;
        }
        return new Tencent(appId, context.getApplicationContext(), authorities);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isQQInstalled(Context context) {
        return isInstalled(context, PACKAGE_QQ) || isInstalled(context, PACKAGE_TIM)
                || isInstalled(context, PACKAGE_QQ_LITE);
    }

    /** Sharing to a QQ friend works with QQ or TIM. */
    public static boolean isSupportShareToQQ(Context context) {
        return isInstalled(context, PACKAGE_QQ) || isInstalled(context, PACKAGE_TIM);
    }

    /** QZone is reached only through the full QQ app. */
    public static boolean isSupportPushToQZone(Context context) {
        return isInstalled(context, PACKAGE_QQ);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String target = isInstalled(activity, PACKAGE_QQ) ? PACKAGE_QQ : PACKAGE_TIM;
        send(activity, target, ACTION_SHARE_TO_QQ, params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, PACKAGE_QQ, ACTION_SHARE_TO_QZONE, params, REQUEST_QZONE_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, PACKAGE_QQ, ACTION_PUBLISH_TO_QZONE, params, REQUEST_QZONE_SHARE, listener);
    }

    private void send(Activity activity, String targetPackage, String action, Bundle params,
                      int requestCode, IUiListener listener) {
        Intent intent = new Intent(action);
        intent.setPackage(targetPackage);
        Bundle extras = new Bundle(params);
        extras.putString(KEY_APP_ID, appId);
        ArrayList<Uri> grants = new ArrayList<>();
        for (String key : new String[]{"imageLocalUrl", "imageUrl", "videoPath"}) {
            Object value = params.get(key);
            if (value instanceof String) {
                Uri uri = toContentUri(targetPackage, (String) value);
                if (uri != null) {
                    extras.putString(key, uri.toString());
                    grants.add(uri);
                }
            } else if (value instanceof ArrayList) {
                ArrayList<String> converted = new ArrayList<>();
                for (Object item : (ArrayList<?>) value) {
                    Uri uri = item instanceof String ? toContentUri(targetPackage, (String) item) : null;
                    if (uri != null) {
                        grants.add(uri);
                        converted.add(uri.toString());
                    } else {
                        converted.add(item == null ? null : item.toString());
                    }
                }
                extras.putStringArrayList(key, converted);
            }
        }
        intent.putExtras(extras);
        if (!grants.isEmpty()) {
            ClipData clip = ClipData.newRawUri(null, grants.get(0));
            for (int i = 1; i < grants.size(); i++) {
                clip.addItem(new ClipData.Item(grants.get(i)));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", e.getMessage()));
            }
        }
    }

    /** A local file becomes a content Uri of this app's provider that QQ may read; URLs stay as they are. */
    private Uri toContentUri(String targetPackage, String path) {
        if (path == null || path.isEmpty() || authorities == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, authorities, file);
        context.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "onActivityResultData: data is null", null));
            return true;
        }
        int errorCode = data.getIntExtra(KEY_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(KEY_ERROR_MSG),
                    data.getStringExtra(KEY_ERROR_DETAIL)));
        } else {
            String response = data.getStringExtra(KEY_RESPONSE);
            listener.onComplete(response == null ? "{}" : response);
        }
        return true;
    }
}
