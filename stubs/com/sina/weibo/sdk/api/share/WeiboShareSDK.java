// Stand-in for the Weibo SDK (com.sina.weibo.sdk): creates the share API.
// Behaviour: Weibo counts as installed and supporting the calls (registerApp, isWeiboAppInstalled,
// isWeiboAppSupportAPI and checkEnvironment return true); sendRequest stores the request in
// WeiboShareSDK.lastRequest (for a test to read) and returns true; handleWeiboResponse(intent,
// handler) hands the handler a BaseResponse whose errCode is the intent's int extra
// WeiboShareSDK.EXTRA_ERR_CODE ("_weibo_resp_errcode") and whose errMsg is its string extra
// WeiboShareSDK.EXTRA_ERR_MSG ("_weibo_resp_errmsg"), returning true; an intent without the errCode
// extra is ignored and false is returned.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

    /** Int extra read by handleWeiboResponse: the errCode of the BaseResponse handed over. */
    public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    /** String extra read by handleWeiboResponse: the errMsg of the BaseResponse handed over. */
    public static final String EXTRA_ERR_MSG = "_weibo_resp_errmsg";

    /** The last request passed to sendRequest, or null. */
    public static volatile SendMultiMessageToWeiboRequest lastRequest;

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new StandInApi();
    }

    private static final class StandInApi implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return true;
        }

        @Override
        public boolean checkEnvironment(boolean showDownloadDialog) {
            return true;
        }

        @Override
        public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
            lastRequest = request;
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            handler.onResponse(response);
            return true;
        }
    }
}
