// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): a music item in a shared message.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject {

    public String musicUrl;
    public String musicDataUrl;
}
