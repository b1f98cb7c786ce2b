package com.sina.weibo.sdk.content;

import androidx.core.content.FileProvider;

/**
 * Stand-in for the FileProvider the Weibo SDK declares under the authority
 * "&lt;applicationId&gt;.wbsdk.fileprovider", through which shared files reach the Weibo app.
 */
public class WbFileProvider extends FileProvider {
}
