// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): the base of a request sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
