// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): the response WeChat hands back,
// with the error codes the app's WXEntryActivity switches on.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
