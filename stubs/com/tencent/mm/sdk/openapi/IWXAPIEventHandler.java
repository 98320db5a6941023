// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): the callbacks IWXAPI.handleIntent calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
