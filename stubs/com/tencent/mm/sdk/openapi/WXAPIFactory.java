// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): creates the IWXAPI.
// Behaviour: WeChat counts as installed and new enough for every call the app makes;
// registerApp returns true; sendReq stores the request in WXAPIFactory.lastRequest (for a test to
// read) and returns true; handleIntent(intent, handler) reads the int extra
// WXAPIFactory.EXTRA_ERR_CODE ("_wxapi_baseresp_errcode") and hands the handler a BaseResp with that
// errCode, returning true (an intent without that extra is ignored and false is returned). A run or
// test opens WXEntryActivity with that extra, as WeChat would.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

    /** Int extra of the intent given to handleIntent: the errCode of the BaseResp handed over. */
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    /** The last request passed to sendReq, or null. */
    public static volatile BaseReq lastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    private static final class StandInApi implements IWXAPI {

        /** A supported-API level at or above what the app asks for before sharing to moments. */
        private static final int SUPPORTED_API = 0x21020001;

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORTED_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            handler.onResp(resp);
            return true;
        }
    }
}
