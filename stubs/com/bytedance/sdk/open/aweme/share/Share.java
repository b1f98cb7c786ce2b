package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

/**
 * Stand-in for the Douyin OpenSDK's Share: a share to Douyin's edit or publish page and its answer.
 */
public class Share {
    public static class Request extends BaseReq {
        public ShareParam shareParam;
        public String mState;
        public MediaContent mMediaContent;
        public boolean newShare;
        public boolean shareToPublish;
    }

    public static class Response extends BaseResp {
        public int subErrorCode;
        public String state;
    }
}
