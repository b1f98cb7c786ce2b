/*
 * Acts as a one-shot relay: onCreate forwards all its own extras to the Xiaohongshu app with read
 * access to the image, video and cover Uris, and onActivityResult reports one outcome and
 * finishes; when re-created from saved state it sends nothing again.
 */
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the Xiaohongshu share SDK's own share activity: it hands the note that
 * XhsShareSdk.shareNote put in its Intent to the Xiaohongshu app (Intent to its package, Uris
 * readable by it), waits for the app's answer and reports it to the share callback.
 */
public class XhsShareActivity extends Activity {
    static final int REQUEST_SHARE_NOTE = 0x5148;
    private String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(XhsShareSdk.KEY_SESSION_ID);
        if (savedInstanceState != null) {
            return;
        }
        Intent share = new Intent(XhsShareSdk.ACTION_SHARE_NOTE);
        share.setPackage(XhsShareSdk.PACKAGE_XHS);
        share.putExtras(getIntent());
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<Uri> images = getIntent().getParcelableArrayListExtra(XhsShareSdk.KEY_IMAGES);
        if (images != null) {
            uris.addAll(images);
        }
        for (String key : new String[]{XhsShareSdk.KEY_VIDEO, XhsShareSdk.KEY_COVER}) {
            Uri uri = getIntent().getParcelableExtra(key);
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (!uris.isEmpty()) {
            ClipData clip = ClipData.newRawUri(null, uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(uris.get(i)));
            }
            share.setClipData(clip);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (XhsShareSdk.isLogEnabled()) {
            Log.d("XhsShareSdk", "share note " + sessionId);
        }
        try {
            startActivityForResult(share, REQUEST_SHARE_NOTE);
        } catch (ActivityNotFoundException e) {
            XhsShareSdk.dispatchError(sessionId, XhsShareSdk.ERROR_START_FAILED, "cannot open Xiaohongshu", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SHARE_NOTE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            XhsShareSdk.dispatchError(sessionId, XhsShareSdk.ERROR_CANCEL, "cancelled in Xiaohongshu", null);
        } else {
            int code = data == null ? 0 : data.getIntExtra(XhsShareSdk.KEY_RESULT_CODE, 0);
            if (code == 0) {
                XhsShareSdk.dispatchSuccess(sessionId);
            } else {
                String message = data.getStringExtra(XhsShareSdk.KEY_RESULT_MESSAGE);
                XhsShareSdk.dispatchError(sessionId, code, message == null ? "" : message, null);
            }
        }
        finish();
    }
}
